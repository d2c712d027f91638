/*
 * Runs an audio playlist screen whose track list, transport buttons and seek bar mirror a bound
 * playback service, with per-track actions to set a sound as ringtone, notification or alarm,
 * share it, show its metadata or use a download cache. onCreate builds the playlist from resource
 * arrays or asks a playlist manager service to load or expand it, and PlaylistManagerReceiver
 * installs the result and hands it to the service. onStart binds the service and registers three
 * local receivers; onStop saves, unbinds and unregisters them, so the two stay paired. Playback
 * changes arrive through AudioServiceReceiver and a once-a-second progress runnable.
 */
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
 * Acts as the listener for row clicks, row context menus and the control buttons wired in
 * onCreate, so the adapter and those buttons all call back into this one instance.
 */
public class Audio358626 extends AndromoActivity implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener, View.OnClickListener {
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Last swatch background colour from onToolbarSwatchReady; it is painted onto the controls bar.
   */
  private int toolbarColor;
  private Playlist playlist;
  /**
   * Context action (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer; -1 means
   * none. It also serves as the runtime-permission request code, so onRequestPermissionsResult
   * sees the same 1 to 3 value.
   */
  private int pendingPermissionRequest = -1;
  /**
   * Playlist index the pending action targets; -1 means none. It is set and cleared together with
   * pendingPermissionRequest.
   */
  private int pendingPermissionTrack = -1;

  private static boolean firstRun = true;
  /**
   * One helper shared by all instances of this activity; isParentReachable asks it with the key
   * "material".
   */
  private static AndromoActivity.SharedActivityHelper parentReachability = new AndromoActivity.SharedActivityHelper();
  /**
   * Set true when the activity is retained across a configuration change and false again in
   * onPause.
   */
  private boolean retainedInstance;
  /**
   * Decides whether the options menu keeps its refresh item; set for expandable playlists and
   * carried across recreation in the saved state.
   */
  private boolean needRefreshAction;
  /**
   * Records a refresh-progress request made before the refresh menu item exists;
   * onCreateOptionsMenu applies it once the item is found.
   */
  private boolean startProgressWhenReady;
  private LocalBroadcastManager localBroadcastManager;
  private AudioService audioService;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private MenuItem refreshMenuItem;
  private View trackInfoView;
  /**
   * Whether the track arrays describe a playlist the manager must expand; it chooses between
   * loading and saving a playlist file and building the list straight from resources.
   */
  private boolean playlistExpandable;
  /**
   * Background cache reconciliation; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Resource id of the app name, resolved once in onCreate; -1 means not yet resolved. It feeds
   * the share fallback text.
   */
  int appNameResId = -1;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
   * saved, restored and compared against the no_track string by the service receiver.
   */
  private String statusText;
  /**
   * Refreshed from preferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Single toast instance reused by showToast.
   */
  private Toast toast = null;

  /**
   * Contents of the track-info dialog (id 2), written by showTrackInfo and read by
   * onPrepareDialog; they go into the saved state so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the track-info description, captured in onSaveInstanceState and reapplied by
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Running metadata fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
   */
  MetadataTask trackInfoTask;
  /**
   * True while the track-info dialog should be on screen; its OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * Live-stream URI checked by isNewTrackHtml; a track with this URI gets empty metadata instead
   * of a new fetch. volatile makes a write from another thread visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * Track whose info is being fetched behind the progress dialog (id 3); saved under
   * "GettingTrackInfo" and cleared when results arrive or the fetch is cancelled.
   */
  AudioItem pendingTrack;

  /**
   * Cached title view; setting it to null makes bindPlaybackControls fetch the now-playing text
   * again, since it writes the title only while this is null.
   */
  private TextView trackTitleView;
  /**
   * Colour for enabled controls and active indicators; applyToolbarTheme replaces this default.
   */
  private int activeColor = 0xdfffffff;
  /**
   * Colour for inactive shuffle and repeat indicators; applyToolbarTheme starts it equal to
   * activeColor before deriving it from the theme.
   */
  private int inactiveColor = 0xdfffffff;

  private AudioCacheService audioCacheService;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi progressTracker;

  /**
   * True while the cache connection is up.
   */
  private boolean cacheBound;
  /**
   * True once onServiceConnected has run; cleared on disconnect and in onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called so onStart does not bind a second time before the
   * connection arrives; onStop unbinds when either this or serviceBound is set.
   */
  private boolean serviceBindRequested = false;
  /**
   * When set and no autoPlayTrack is pending, track 0 is played once both a playlist and the
   * service exist; onServiceConnected or refreshAdapter consumes it.
   */
  private boolean pendingPlay;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * These flags gate both which context-menu items are added and whether their handlers act.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Decides whether the share action is pinned to the toolbar or removed from the options menu.
   */
  private boolean shareActionEnabled = true;

  /**
   * Visibility the blink runnable applies next; flipped on each tick.
   */
  private boolean blinkState = false;
  /**
   * Built with the activity on the main thread, so runnables posted by showTrackInfo and the
   * dialog code run on the UI thread.
   */
  private final Handler handler = new Handler();
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Display rotation captured in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track to start automatically, from the launching intent's "AutoPlayTrack" extra; -1 means
   * none, and it returns to -1 once acted on.
   */
  private int autoPlayTrack = -1;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Receives the playback service; on connect it reconciles playlists with the service and runs
   * any pending auto-play.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder binder) {
      // Resolves the service instance through the binder's serviceRef.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Controls are bound before the playlist comparison so the seek bar and buttons reflect the
      // service state straight away.
      bindPlaybackControls();
      // A paused service blinks the current time.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // Three outcomes: a service with no tracks receives this list with auto-play off; a service
      // already holding the same playlist becomes the source, so the local field and the adapter
      // switch to the service's instance with its current index and state; any other service list
      // is left untouched.
      if ((playlist != null) && (audioService != null)) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // An explicit auto-play track wins over pendingPlay, and both are consumed here so
        // refreshAdapter does not start them a second time.
        if (Audio358626.this.autoPlayTrack >= 0) {
          Audio358626.this.playTrack(Audio358626.this.autoPlayTrack);
          Audio358626.this.autoPlayTrack = -1;
          Audio358626.this.pendingPlay = false;
        } else if (Audio358626.this.pendingPlay) {
          Audio358626.this.playTrack(0);
          Audio358626.this.pendingPlay = false;
        }
      }
      // The indicators follow the saved preferences rather than the service's own modes.
      Audio358626.this.updateShuffleIndicator(Audio358626.this.getShuffleModeSetting());
      Audio358626.this.updateRepeatIndicator(Audio358626.this.getRepeatModeSetting());
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference.
      Audio358626.this.serviceBound = false;
    }
  };

  /**
   * Binds the download cache; on connect it selects the shared cache file and preloads this
   * playlist's cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder binder) {
      Audio358626.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio358626.this.cacheBound = true;
      Audio358626.this.audioCacheService.selectFile("audio_cache.dat");
      Audio358626.this.audioCacheService.preloadFile("Audio358626_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      Audio358626.this.cacheBound = false;
      Audio358626.this.progressTracker = null;
    }
  };

  private BlinkController blinkTimer;
  /**
   * Keeps the seek bar and current-time label in step with the service. It reposts itself after
   * 1000 ms only while the service reports playing, so the loop ends by itself after pause or
   * stop; bindPlaybackControls is what starts it.
   */
  private Runnable progressRunnable = new Runnable() {
    
    @Override
    public final void run() {
      if (Audio358626.this.audioService != null) {
        if (Audio358626.this.seekBar != null) {
          final int position = Audio358626.this.audioService.getCurrentPosition();
          // The service reports -1 when no position is available, and the label then reads 0:00.
          if (position != -1) {
            Audio358626.this.seekBar.setProgress(position);
            Audio358626.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio358626.this.seekBar.setProgress(position);
            Audio358626.this.setCurrentTimeText("0:00");
          }
          if (Audio358626.this.audioService.isPlaying()) {
            Audio358626.this.seekBar.postDelayed(Audio358626.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text for a track, wrapped in the listening_to string. A title is followed by
   * whichever of artist, album and year are non-empty, in that order, inside parentheses, and a
   * shareable track then gets its URI after a space. For example title "Song", no artist, album
   * "Live" and year "2001" give "Song (Live, 2001)". A track without a title falls back to its
   * bare URI, and a null track or one with neither gives an empty label inside the string.
   */
  private String buildTrackLabel(final AudioItem track) {
    String label = "";
    if ((track != null) && (track.title != null) && (track.title.length() > 0)) {
      label = track.title;
      final String artist = track.artist;
      final String album = track.album;
      final String year = track.year;
      final boolean haveArtist = (artist != null) && (artist.length() > 0);
      final boolean haveAlbum = (album != null) && (album.length() > 0);
      final boolean haveYear = (year != null) && (year.length() > 0);
      // Reaching here needs at least one of the three values, so the parentheses are never empty;
      // with none, the label stays the bare title.
      if (haveArtist || haveAlbum || haveYear) {
        String infoString = label + " (";
        if (haveArtist) {
          infoString += artist;
          if (haveAlbum) {
            infoString = infoString + ", " + album;
          }
          if (haveYear) {
            infoString = infoString + ", " + year;
          }
        } else if (!haveAlbum) {
          if (haveYear) {
            infoString += year;
          }
        } else {
          infoString += album;
          if (haveYear) {
            infoString = infoString + ", " + year;
          }
        }
        label = infoString + ")";
      }
      if (track.isShareable()) {
        if (label.length() > 0) {
          label += " ";
        }
        label += track.uri;
      }
    } else if ((track != null) && (track.uri != null) && (track.uri.length() > 0)) {
      label = track.uri;
    }
    return this.getString(R.string.listening_to, label);
  }

  /**
   * Starts the ringtone service once storage write access exists, or asks for it. The type and
   * track are recorded first so the dialog callbacks and onRequestPermissionsResult know what to
   * finish. With access already granted the action runs at once and the pending fields are
   * cleared; when Android wants a rationale, a dialog explains before asking; otherwise the system
   * prompt appears directly with the type as request code.
   */
  private void ensureStoragePermission(final int type, final int track) {
    this.pendingPermissionRequest = type;
    this.pendingPermissionTrack = track;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
            // showPermissionDialog routes both buttons to this listener, so the button id tells
            // them apart.
            switch (which) {
              case -2: {
                Audio358626.this.pendingPermissionRequest = -1;
                Audio358626.this.pendingPermissionTrack = -1;
                break;
              }
              case -1: {
                // The stored type doubles as the request code, so the answer reaches
                // onRequestPermissionsResult as 1, 2 or 3.
                ActivityCompat.requestPermissions(Audio358626.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio358626.this.pendingPermissionRequest);
                break;
              }
              default: {
                Audio358626.this.pendingPermissionRequest = -1;
                Audio358626.this.pendingPermissionTrack = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          
          @Override
          public final void onCancel(final DialogInterface dialog) {
            Audio358626.this.pendingPermissionRequest = -1;
            Audio358626.this.pendingPermissionTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else {
      // Context types map onto the service's set types: 1 to 1 (ringtone), 2 to 2 (notification)
      // and 3 to 4 (alarm), matching getSetTypeLabel. Any other type starts nothing but still
      // clears the pending fields.
      switch (type) {
        case 1:
          this.startSetRingtoneService(track, 1);
          break;
        case 2:
          this.startSetRingtoneService(track, 2);
          break;
        case 3:
          this.startSetRingtoneService(track, 4);
          break;
      }
      this.pendingPermissionRequest = -1;
      this.pendingPermissionTrack = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON, passing the oldest file age
   * the caller accepts. PlaylistManagerReceiver listens for the manager's PLAYLIST_LOADED and
   * PLAYLIST_NOT_LOADED broadcasts and starts a fresh expansion on the second.
   */
  private void loadPlaylistFile(final long maxAgeInMillisecs) {
    final Intent loadIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.action.LOAD", null, this, Audio358626_PlaylistManager.class);
    loadIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME", "Audio358626_playlist.json");
    loadIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
    this.startService(loadIntent);
  }

  // True when the cached file is present in the audio cache.
  private boolean cachedFileExists(final String fileName) {
    // Nothing touches the disk while the cache service is unbound or the name is null or empty;
    // otherwise the cache service turns the name into a path and the file's existence decides.
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for a non-null URI that differs from lastBadHtml; a null URI gives false, which makes the
   * track-info flow skip the stream fetch.
   */
  private boolean isNewTrackHtml(final String trackUri) {
    return (trackUri != null) && (!trackUri.equals(this.lastBadHtml));
  }

  /**
   * Explains and then opens the system screen that grants permission to change system settings,
   * which the set-sound actions need before the storage check. The pending type and track are
   * recorded first; onActivityResult with request code 50 picks them up when the user returns and
   * continues with ensureStoragePermission if the grant was given. Negative or cancel clears them.
   */
  private void requestWriteSettingsPermission(final int type, final int track) {
    this.pendingPermissionRequest = type;
    this.pendingPermissionTrack = track;
    this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      
      @Override
      public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case -2: {
            Audio358626.this.pendingPermissionRequest = -1;
            Audio358626.this.pendingPermissionTrack = -1;
            break;
          }
          case -1: {
            final Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            // The package URI makes the settings screen open for this app directly.
            permissionIntent.setData(Uri.parse("package:com.cyvetra.mlringtoneoffilelengkap"));
            Audio358626.this.startActivityForResult(permissionIntent, 50);
            break;
          }
          default: {
            Audio358626.this.pendingPermissionRequest = -1;
            Audio358626.this.pendingPermissionTrack = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      
      @Override
      public final void onCancel(final DialogInterface dialog) {
        Audio358626.this.pendingPermissionRequest = -1;
        Audio358626.this.pendingPermissionTrack = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if ((this.audioService != null) && (newPlaylist != null)) {
      final Playlist servicePlaylist = this.audioService.getPlaylist();
      // With a null service list the new list is handed over with nothing carried across.
      if (servicePlaylist != null) {
        Playlist.checkState();
        // Carry-over applies only when the service is on a list other than the local one that has
        // the same identity as the new list. A service on an unrelated playlist makes the method
        // return with no hand-over, leaving that playback alone.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's stored index is kept only if its item is the track the service reports
          // as current; otherwise that track is looked up in the new list, first by item and then
          // by URI. For example, if the service is on "b.mp3" and that sits at index 4 of the new
          // list, the new list's index becomes 4. An index that is not valid for the new list is
          // not applied.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if ((currentIndex == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))) {
            final AudioItem serviceItem = this.audioService.getCurrentItem();
            if (serviceItem != null) {
              currentIndex = newPlaylist.indexOf(serviceItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copying the playback state makes the new list report the same state as the service.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      // Every hand-over in this class resets errorCount to 0.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.errorCount = 0;
    }
  }

  /**
   * Publishes fetched details into the track-info fields and swaps the progress dialog (id 3) for
   * the info dialog (id 2). The work is posted through handler, so callers on any thread reach the
   * UI thread. Artist, album and year are blanked here, so onPrepareDialog hides those rows and
   * shows only title, stream status and description.
   */
  void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
    // Clearing the task and pending track first marks the fetch as finished, so dialog 3's cancel
    // listener has nothing to cancel and onSaveInstanceState saves no track to fetch again.
    this.trackInfoTask = null;
    this.pendingTrack = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        
        @Override
        public final void run() {
          Audio358626.this.removeDialog(3);
          String shoutcastStatus = "";
          // Real stream metadata is anything other than null and the StreamMetadata.empty()
          // instance; for it the title gains a blank line and the current song, and a status block
          // lists online state, listeners, peak, maximum and bitrate, one per line.
          if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            final String sep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              Audio358626.this.trackInfoTitle = track.title + sep + sep + metadata.getSongTitle();
            } else {
              Audio358626.this.trackInfoTitle = track.title;
            }
            shoutcastStatus = Audio358626.this.getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + Audio358626.this.getString(R.string.metadata_current_listeners, new Object[] { metadata.currentListeners, metadata.uniqueListeners }) + sep + Audio358626.this.getString(R.string.metadata_peak_listeners, new Object[] { metadata.peakListeners }) + sep + Audio358626.this.getString(R.string.metadata_max_listeners, new Object[] { metadata.maxListeners }) + sep + Audio358626.this.getString(R.string.metadata_bitrate, new Object[] { metadata.bitrate });
          } else {
            Audio358626.this.trackInfoTitle = track.title;
          }
          Audio358626.this.trackInfoShoutcast = shoutcastStatus;
          Audio358626.this.trackInfoArtist = "";
          Audio358626.this.trackInfoAlbum = "";
          Audio358626.this.trackInfoYear = "";
          Audio358626.this.trackInfoDescription = track.description;
          Audio358626.this.trackInfoScrollY = 0;
          Audio358626.this.showingTrackInfo = true;
          // The fields must be filled before showDialog, because onPrepareDialog reads them when
          // the dialog appears.
          Audio358626.this.showDialog(2);
          Audio358626.this.isNewTrackHtml(track.uri);
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist, refreshes the
   * indicator, stores the mode under PLAYLIST_MODE and toasts when a message is given. SHUFFLE
   * reshuffles the local list straight away; SEQUENTIAL only changes the mode field, with no
   * reordering call made here.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist currentPlaylist = null;
    if (this.audioService != null) {
      currentPlaylist = this.audioService.getPlaylist();
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
      // The service's copy is reshuffled only when isSameList() reports it differs from the local
      // list, or when there is no local list.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (((this.playlist != null) ? (!currentPlaylist.isSameList(this.playlist)) : true))) {
        currentPlaylist.shuffle();
      }
    }
    this.updateShuffleIndicator(mode);
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes before returning, so the next getShuffleModeSetting call, such as the next
        // toggle in onClick, reads the new mode.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      this.showToast(message);
    }
  }

  /**
   * SHUFFLE only recolours the button and keeps whatever drawable it shows; the other modes reset
   * the shuffle icon with the inactive colour.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
    final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Sets the repeat mode on the service and the local list, refreshes the indicator, stores it
   * under REPEAT_MODE and toasts when a message is given. Unlike shuffle, the service is told
   * through its setter rather than by editing its playlist object.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    this.updateRepeatIndicator(mode);
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      this.showToast(message);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the active colour,
   * while OFF and any other value get the plain repeat icon in the inactive colour.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
    final ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) {
      switch (mode) {
        case OFF: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button id; the cancel
   * listener covers back presses and taps outside the dialog.
   */
  private void showPermissionDialog(final String msg, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button replaces play only when the service is playing this screen's playlist. For
   * example, if the service is playing another list, play stays visible here even though isPlaying
   * is true. Both buttons are looked up lazily and cached.
   */
  private void updatePlayControls(final boolean isPlaying) {
    final boolean showPause = isPlaying && this.isCurrentPlaylistPlaying();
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
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Null or empty messages are ignored. One Toast is created lazily and reused, so each message
   * replaces the text of the previous one rather than stacking another toast.
   */
  private void showToast(final String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * Chooses control colours. -1 means no colour was given, so the primary colour of the
   * toolbar_theme attribute is used when that theme exists, else the previous activeColor stays.
   * inactiveColor comes from the theme's secondary colour, with activeColor as the second
   * argument. Play, pause, prev, next, the title and both time labels take the active colour; the
   * indicators take the inactive one until updateShuffleIndicator and updateRepeatIndicator
   * recolour them.
   */
  private void applyToolbarTheme(final int color) {
    if (color != -1) {
      this.activeColor = color;
    } else {
      final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
      }
    }
    this.inactiveColor = this.activeColor;
    final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), this.activeColor);
    }
    ImageView imageView = (ImageView)this.findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)this.findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }
    textView = (TextView)this.findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }
    imageView = (ImageView)this.findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)this.findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)this.findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }
  }

  /**
   * Validates and starts SetRingtoneService for one track, where setType is 1, 2 or 4 as in
   * getSetTypeLabel. Checks run in order: external storage mounted, playlist present, index valid,
   * track not a live stream, and for ringtones a phone radio; each failure shows a long toast and
   * stops. The request carries the track, the playlist folder and the type.
   */
  private void startSetRingtoneService(final int track, final int setType) {
    final String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      // getSetTypeLabel throws on an unknown type, so setType must already be 1, 2 or 4 here.
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSetTypeLabel(setType) }), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist != null) {
      AudioItem audioItem = null;
      if (this.playlist.isValidIndex(track)) {
        audioItem = this.playlist.getItem(track);
      }
      if (audioItem != null) {
        if (audioItem.source.isLive()) {
          Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSetTypeLabel(setType) }), Toast.LENGTH_LONG).show();
          return;
        }
        if (!this.hasTelephony() && (setType == 1)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        ringtoneIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_TYPE", setType);
        this.startService(ringtoneIntent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(final String timeText) {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(timeText);
    }
  }

  /**
   * Selects a track and asks the service to play it. The local index moves first even if nothing
   * else happens, and playback proceeds only when the adapter returns an item for the row. With a
   * service reference, this playlist replaces the service's, errorCount is reset, auto-play is
   * turned off and a play intent carries the index; without one, only the local selection changes.
   */
  private void playTrack(final int track) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(track);
    }
    AudioItem trackItem = null;
    final TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
    if (adapter != null) {
      trackItem = adapter.getItem(track);
    }
    if (trackItem != null) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.errorCount = 0;
        this.audioService.setAutoPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX", track);
        this.startService(intent);
        // Dropping the cached title view makes bindPlaybackControls rewrite the title with the
        // service's now-playing text.
        this.trackTitleView = null;
        // The same intent binds when no connection exists yet; onServiceConnected then binds the
        // controls.
        if (!this.serviceBound) {
          this.serviceBindRequested = true;
          this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
          this.bindPlaybackControls();
        }
      }
    }
  }

  private void setCurrentTimeText(final String timeText) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(timeText);
    }
  }

  /**
   * Returns "Audio" lower-cased plus "_event", which is "audio_event".
   */
  private static String buildEventName() {
    String lowerName = "Audio";
    lowerName = lowerName.toLowerCase();
    return lowerName + "_event";
  }

  /**
   * Maps a set type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Context type 3
   * is not accepted here, so callers translate it to 4 first; any unlisted value throws
   * IllegalArgumentException.
   */
  private String getSetTypeLabel(final int type) {
    switch (type) {
      case 1: {
        return this.getString(R.string.ringtone);
      }
      case 2: {
        return this.getString(R.string.notification_sound);
      }
      case 4: {
        return this.getString(R.string.alarm_sound);
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
  }

  /**
   * statusText is updated before the view lookup, so the text is kept for saving even when the
   * title view is absent.
   */
  private void setTrackTitle(final String text) {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to rebuild this playlist from the track resource arrays. A template
   * carrying the folder, automatic expand mode, the saved shuffle and repeat modes and this class
   * name as id is placed in the manager's static slot before the intent goes out; the intent adds
   * the array ids, the JSON file name and a save-after-expanding flag. The refresh item then shows
   * progress until PLAYLIST_EXPANDED or an expansion error hides it.
   */
  private void expandPlaylist() {
    final Intent expandIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio358626_PlaylistManager.class);
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio358626/playlist_820885_711648_358626";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = this.getShuffleModeSetting();
    builder.repeatMode = this.getRepeatModeSetting();
    builder.id = this.getClass().getName();
    Audio358626_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358626_track_files);
    expandIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358626_track_titles);
    expandIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358626_track_descriptions);
    expandIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358626_track_types);
    expandIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME", "Audio358626_playlist.json");
    expandIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
    this.updateRefreshItem();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row saved
   * by saveListPosition. Pending auto-play runs only when the service is stopped, or is paused
   * on a different list; otherwise the request is dropped. With no playlist or no service nothing
   * is consumed, so onServiceConnected can handle it later.
   */
  private void refreshAdapter() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio358626));
    } else {
      final TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // getPreferences(0) is the activity's own preference file, separate from getPrefs;
    // saveListPosition writes listIndex there.
    final SharedPreferences prefs = this.getPreferences(0);
    if (prefs != null) {
      final int index = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0) {
        // isSameList compares against the service list as it stands, before playTrack hands this
        // list over.
        final boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSameList))) {
          this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else if (this.pendingPlay) {
        final boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSameList))) {
          this.playTrack(0);
        }
      } else {
        return;
      }
      this.pendingPlay = false;
    }
  }

  /**
   * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; its fixed name means any code
   * opening the same file sees the same modes.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.cyvetra.mlringtoneoffilelengkap.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the repeat mode with OFF as the default. Enum.valueOf never returns null, so the
   * fallbacks to the playlist, then the service, then OFF apply only when getPrefs returns null; a
   * stored name that is not a RepeatMode constant makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatModeSetting() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same pattern as getRepeatModeSetting, with SEQUENTIAL as the default and PLAYLIST_MODE as the
   * key.
   */
  private Playlist.ShuffleMode getShuffleModeSetting() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row as listIndex so refreshAdapter can scroll back to it; -1,
   * meaning no row is fully visible as in an empty list, is stored as 0. When a playlist exists,
   * its playback state name and current index go into the same commit.
   */
  private void saveListPosition() {
    if (this.layoutManager != null) {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      final SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * True whenever a service reference exists and holds the same playlist as this screen, whether
   * it is playing, paused or stopped. The controls and the service receiver check it so another
   * screen's playback does not drive these views.
   */
  private boolean isCurrentPlaylistPlaying() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before Build.VERSION_CODES.M there is no runtime grant for system settings, so true is
   * returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
   * which hides the ringtone item and blocks ringtone setting.
   */
  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Shows indeterminate progress on the refresh item, or records the request in
   * startProgressWhenReady when the menu is not built yet so onCreateOptionsMenu can apply it.
   */
  private void updateRefreshItem() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Restores the plain refresh item and drops any deferred progress request.
   */
  private void hideRefreshItem() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Finds the seek bar again on each call because onStop clears it. When this screen's playlist is
   * the service's, it enables the bar, loads duration and position, restores the title if the
   * cached view was dropped, starts the progress loop when playing, installs the seek listener and
   * sets play and pause. A service without a track zeros the bar and skips the time labels.
   * Otherwise the bar is disabled and the buttons are left as they are.
   */
  private void bindPlaybackControls() {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if ((this.audioService != null) && this.isCurrentPlaylistPlaying()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }
          final int progress = this.audioService.getCurrentPosition();
          // -1 from the service means no value; both time labels then fall back to 0:00.
          if (progress != -1) {
            this.seekBar.setProgress(progress);
            this.setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            this.seekBar.setProgress(0);
            this.setCurrentTimeText("0:00");
          }
          final int totalTime = this.audioService.getDuration();
          if (totalTime != -1) {
            this.setTotalTimeText(TimeFormatter.format(totalTime));
          } else {
            this.setTotalTimeText("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          
          @Override
          public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Only user drags are acted on, so the progress runnable's own setProgress calls do
            // not seek. The label follows the drag in any case, but the seek is sent only while
            // the service holds this screen's playlist.
            if (fromUser && (Audio358626.this.audioService != null)) {
              if (Audio358626.this.isCurrentPlaylistPlaying()) {
                Audio358626.this.audioService.seekTo(progress);
              }
              Audio358626.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(final SeekBar seekBar) {
          }
          
          @Override
          public final void onStopTrackingTouch(final SeekBar seekBar) {
          }
        });
        this.updatePlayControls(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Places the current playlist in the manager's static slot and starts the manager with a SAVE
   * intent naming the JSON file.
   */
  private void savePlaylistFile() {
    final Intent saveIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.action.SAVE", null, this, Audio358626_PlaylistManager.class);
    saveIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME", "Audio358626_playlist.json");
    Audio358626_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }
  
  /**
   * The blink runnable alternates the current-time label between 0 (View.VISIBLE) and 4
   * (View.INVISIBLE); INVISIBLE keeps the label's space so the controls do not shift. The Paused
   * state starts it, and Preparing, Playing and Stopped stop it and force the label visible.
   */
  public Audio358626() {
    this.blinkTimer = new BlinkController(new Runnable() {
      
      @Override
      public final void run() {
        if (Audio358626.this.currentTimeView != null) {
          Audio358626.this.currentTimeView.setVisibility(Audio358626.this.blinkState ? 0 : 4);
          Audio358626.this.blinkState = !Audio358626.this.blinkState;
        }
      }
    });
  }

  /**
   * Negative positions are ignored; any other row starts its track through playTrack.
   */
  @Override
  public final void onItemClick(final int position) {
    if (position < 0) {
      return;
    }
    this.playTrack(position);
    buildEventName();
    this.getActivityTitleForAnalytics();
  }

  /**
   * Builds the per-track menu. Each item's group id encodes the action (1 ringtone, 2
   * notification, 3 alarm, 4 share, 6 track info) and its item id carries the track index, which
   * onContextItemSelected decodes. An invalid index gives an empty menu; the info item needs a
   * non-null item, and the ringtone item also needs telephony.
   */
  @Override
  public final void onCreateContextMenu(final ContextMenu menu, final int track) {
    if ((this.playlist != null) && (this.playlist.isValidIndex(track))) {
      final AudioItem item = this.playlist.getItem(track);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, track, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (this.hasTelephony())) {
        menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, track, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio358626_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent activity class names come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Reachability is answered by the shared static helper with the key "material".
   */
  @Override
  protected boolean isParentReachable() {
    return Audio358626.parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the return from the write-settings screen opened by
   * requestWriteSettingsPermission. If the grant now exists and both pending fields are set, the
   * flow continues to the storage permission step with the same type and track; if the grant is
   * still missing, the pending action is dropped. Every code, 50 included, is then passed to the
   * superclass.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case 50: {
        if (this.canWriteSettings()) {
          if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionTrack != -1)) {
            this.ensureStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
          }
        } else {
          this.pendingPermissionRequest = -1;
          this.pendingPermissionTrack = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play hands this playlist to the service and starts its current index,
   * or 0 without a playlist; pause and stop only send the matching action. Prev and next go
   * through the service when it holds this playlist, otherwise they move the local selection and
   * redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
   * ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(final View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
      case R.id.play: {
        if (this.audioService != null) {
          // Unlike playTrack, this path leaves auto-play as it is and does not rebind the service.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.errorCount = 0;
          final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          buildEventName();
          this.getActivityTitleForAnalytics();
        }
        break;
      }
      case R.id.pause: {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      }
      case R.id.prev: {
        if (this.isCurrentPlaylistPlaying()) {
          this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.next: {
        if (this.isCurrentPlaylistPlaying()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.indicator_shuffle: {
        // The toggle reads the saved preference, so it works before a playlist or service exists.
        if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          break;
        }
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        break;
      }
      case R.id.indicator_repeat: {
        final Playlist.RepeatMode mode = this.getRepeatModeSetting();
        switch (mode) {
          case OFF: {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          }
        }
        break;
      }
    }
  }

  /**
   * The item id is the track index and the group id the action, as set in onCreateContextMenu; id
   * -1 goes to the superclass. Every matched group returns true, even when its action is disabled
   * or fails, so the menu event is consumed.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int track = item.getItemId();
    if (track == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Ringtone, notification and alarm share one flow: the write-settings grant is checked
      // first, then ensureStoragePermission checks storage access and finally starts
      // startSetRingtoneService.
      case 1: {
        if (this.ringtoneMenuEnabled) {
          if (this.canWriteSettings()) {
            this.ensureStoragePermission(1, track);
            break;
          }
          this.requestWriteSettingsPermission(1, track);
          break;
        }
        break;
      }
      case 2: {
        if (this.notificationMenuEnabled) {
          if (this.canWriteSettings()) {
            this.ensureStoragePermission(2, track);
            break;
          }
          this.requestWriteSettingsPermission(2, track);
          break;
        }
        break;
      }
      case 3: {
        if (this.alarmMenuEnabled) {
          if (this.canWriteSettings()) {
            this.ensureStoragePermission(3, track);
            break;
          }
          this.requestWriteSettingsPermission(3, track);
          break;
        }
        break;
      }
      // Share sends buildTrackLabel's text; if that text is empty the app name is shared instead.
      case 4: {
        if (!this.shareMenuEnabled) {
          break;
        }
        Intent intent = null;
        if (this.playlist != null) {
          final AudioItem audioItem = this.playlist.getItem(track);
          if (audioItem != null) {
            String shareText = this.buildTrackLabel(audioItem);
            if (shareText.length() == 0) {
              shareText = this.getString(R.string.listening_to, new Object[] { AppColors.getAppName(this, this.appNameResId) });
            }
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
          break;
        }
        break;
      }
      // Storing pendingTrack and showing progress dialog 3 is what starts the fetch, because
      // onPrepareDialog for dialog 3 launches the metadata task.
      case 6: {
        if (this.playlist != null) {
          final AudioItem pendingTrackInfo = this.playlist.getItem(track);
          if (pendingTrackInfo != null) {
            pendingTrackInfo.source.isLive();
            this.pendingTrack = pendingTrackInfo;
            this.showDialog(3);
          }
          break;
        }
        break;
      }
      // Download then play: builds a PendingIntent that plays the track on AudioService, carrying
      // index, player type 0, playlist id, manager action prefix, title and a nested PendingIntent
      // that reloads the saved playlist. It goes to the cache service directly when bound, or
      // inside a DOWNLOAD intent with auto-play extras when not. Live and non-downloadable tracks
      // are skipped.
      case 11: {
        if (this.playlist != null) {
          final AudioItem audioItem = this.playlist.getItem(track);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLive())) {
            // Separate request codes from RequestCodes.next() keep the two PendingIntents aimed at
            // services from being treated as one.
            final int requestCode = RequestCodes.next();
            final Playlist currentPlaylist = this.playlist;
            final String trackTitle = audioItem.title;
            final Intent playIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX", track);
            playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio358626_PlaylistManager.getActionPrefix());
            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
              playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TITLE", trackTitle);
            }
            final Intent loadIntent = Audio358626_PlaylistManager.createLoadIntent(this, "Audio358626_playlist.json");
            playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingIntent != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
              } else {
                final Intent cacheIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                this.startService(cacheIntent);
              }
              buildEventName();
              this.getActivityTitleForAnalytics();
              break;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      // Download without auto-play, through the bound cache service or a DOWNLOAD intent.
      case 12: {
        if (this.playlist != null) {
          final AudioItem audioItem = this.playlist.getItem(track);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLive())) {
            if (this.audioCacheService != null) {
              this.audioCacheService.download(audioItem.uri);
            } else {
              final Intent cacheIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", false);
              this.startService(cacheIntent);
            }
          }
        }
        break;
      }
      // Cancelling needs a bound cache service; without one nothing happens.
      case 13: {
        if ((this.playlist != null) && (this.audioCacheService != null)) {
          final AudioItem audioItem = this.playlist.getItem(track);
          if (audioItem != null) {
            this.audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      // Both groups start the track through playTrack.
      case 14:
      case 15: {
        this.playTrack(track);
        buildEventName();
        this.getActivityTitleForAnalytics();
        break;
      }
      // Pause and stop apply only when the service holds this playlist and the track is playable;
      // errorCount and auto-play are reset before the action is sent.
      case 16: {
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isPlayable(track))) {
          this.audioService.errorCount = 0;
          this.audioService.setAutoPlay(false);
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      }
      case 17: {
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isPlayable(track))) {
          this.audioService.errorCount = 0;
          this.audioService.setAutoPlay(false);
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      }
      // Restart from the beginning: for this playlist's track the service seeks to 0 and the cache
      // progress is zeroed; for another list only the cache progress is zeroed, which needs the
      // cache service. The list is redrawn only when something changed.
      case 18: {
        boolean done = false;
        if ((this.audioService != null) && (this.playlist != null)) {
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isPlayable(track))) {
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.uriAt(track), 0);
            }
            done = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.uriAt(track), 0);
            done = true;
          }
          if (done) {
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached copy, directly when the cache service is bound or through a DELETE
      // intent otherwise.
      case 19: {
        if (this.playlist != null) {
          final AudioItem audioItem = this.playlist.getItem(track);
          if (audioItem != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              final Intent cacheIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", audioItem.uri);
              this.startService(cacheIntent);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }
  
  /**
   * Builds the screen and decides where the playlist comes from. Controls are inflated and wired,
   * saved state is restored and the launching intent may request auto-play. If the manager is not
   * already loading, an expandable playlist is requested from the saved file while a fixed one is
   * built from the resource arrays and shown at once. If the manager is busy, its result arrives
   * by broadcast, so only the refresh state is set up here.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    this.setToolbarTitle(R.string.Audio358626_activity_title);
    // The music controls sit in a ViewStub and must be inflated before the button lookups below
    // can find anything.
    final ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID leaves the inflated root with the id from its own layout.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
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
    final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    // The layout must contain R.id.recycler, since the view is used without a null check.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1) {
      this.appNameResId = AppColors.getAppNameResId(this);
    }
    boolean gettingTrackInfo = false;
    // Keys read here mirror those written in onSaveInstanceState, including the "LastBad7Html"
    // spelling, so the two must change together.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingTrack != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // A restored title is shown before the service connects.
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    final Intent intent = this.getIntent();
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // pendingPlay starts false on each creation.
    this.pendingPlay = false;
    if (!Audio358626_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358626_track_types, R.array.Audio358626_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // A track-info dialog that was open or loading asks for a maximum age of 0 instead of
        // 86,400,000 ms, which is 24 hours.
        this.loadPlaylistFile((this.showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
      } else {
        // A non-expandable playlist is built here from the four resource arrays with the saved
        // modes and this class name as id, and the adapter is filled straight away.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio358626/playlist_820885_711648_358626";
        final Playlist.PlaylistBuilder builderOne = builder.addTracks(this, R.array.Audio358626_track_files, R.array.Audio358626_track_titles, R.array.Audio358626_track_descriptions, R.array.Audio358626_track_types);
        builderOne.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builderOne.shuffleMode = this.getShuffleModeSetting();
        builderOne.repeatMode = this.getRepeatModeSetting();
        builderOne.id = this.getClass().getName();
        this.playlist = builderOne.build();
        this.refreshAdapter();
      }
    } else {
      // A restored instance keeps its saved playlistExpandable and needRefreshAction values; only
      // a fresh start recomputes them.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358626_track_types, R.array.Audio358626_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio358626_PlaylistManager.isExpanding(this)) {
        this.updateRefreshItem();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 derives colours from the theme until onToolbarSwatchReady supplies a swatch.
    this.applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 is the track-info view, kept in trackInfoView so onPrepareDialog and
   * onSaveInstanceState can reach it; OK and cancel clear showingTrackInfo so it is not restored.
   * Dialog 3 is an indeterminate progress dialog whose cancel stops the running metadata task and
   * discards the pending track.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    switch (id) {
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            Audio358626.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          
          @Override
          public final void onCancel(final DialogInterface dialog) {
            Audio358626.this.showingTrackInfo = false;
          }
        }).create();
      }
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          
          @Override
          public final void onCancel(final DialogInterface dialog) {
            if (Audio358626.this.trackInfoTask != null) {
              Audio358626.this.trackInfoTask.cancel(true);
              Audio358626.this.trackInfoTask = null;
              Audio358626.this.pendingTrack = null;
              Audio358626.this.removeDialog(3);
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
   * Builds the options menu. The share action is pinned to the action bar with its icon when
   * enabled and removed otherwise; the refresh item is kept only when needRefreshAction is set,
   * and any progress requested before the menu existed is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareActionEnabled) {
      final MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        this.updateRefreshItem();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata fetch and drops the pending track and the service reference before the
   * superclass tears down.
   */
  @Override
  protected void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrack = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the scroll position before re-expanding so refreshAdapter can return to it.
   * Shuffle items return false and so also reach the superclass; repeat items report handled only
   * when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean done = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        done = true;
        break;
      }
      case R.id.refresh: {
        this.saveListPosition();
        this.expandPlaylist();
        buildEventName();
        this.getActivityTitleForAnalytics();
        done = true;
        break;
      }
      // Share text prefers the service's now-playing text, unless it is the no_track placeholder,
      // plus the track URI when shareable; without a track in the service the local current item's
      // label is used, and the app name is the last fallback.
      case R.id.share: {
        String shareText = "";
        if ((this.audioService != null) && (this.audioService.hasTrack())) {
          final String nowPlaying = this.audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(this.getString(R.string.no_track)))) {
            shareText = this.getString(R.string.listening_to, new Object[] { nowPlaying });
          }
          final AudioItem currentTrack = this.audioService.getCurrentItem();
          if ((currentTrack != null) && (currentTrack.isShareable())) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentTrack.uri;
          }
        } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
          shareText = this.buildTrackLabel(this.playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = this.getString(R.string.listening_to, new Object[] { AppColors.getAppName(this, this.appNameResId) });
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        this.startActivity(intent);
        done = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        done = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        done = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          done = true;
          break;
        }
        done = false;
        break;
      }
      case R.id.repeat_mode_all: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          done = true;
          break;
        }
        done = false;
        break;
      }
      case R.id.repeat_mode_single: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          done = true;
          break;
        }
        done = false;
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        done = true;
        break;
      }
      default: {
        done = false;
        break;
      }
    }
    return done || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position on each pause so refreshAdapter can restore it.
   */
  @Override
  protected void onPause() {
    super.onPause();
    this.saveListPosition();
    this.retainedInstance = false;
  }

  /**
   * Fills the managed dialogs just before they appear.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Each optional section (artist, album, year, stream status, description) shows its heading,
      // divider and text only when the value is non-empty and hides all three otherwise; a missing
      // title shows track_has_no_title.
      case 2: {
        if (!this.showingTrackInfo) {
          break;
        }
        if (this.trackInfoView == null) {
          break;
        }
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headerView = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headerView = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headerView = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
              // The scroll is posted so it runs after the dialog's layout pass.
              scrollview.post(new Runnable() {
                @Override
                public final void run() {
                  scrollview.scrollTo(0, Audio358626.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        break;
      }
      // Dialog 3 starts the fetch for pendingTrack. Live streams use StreamMetadataTask unless the
      // URI matches lastBadHtml, in which case empty metadata is shown at once. Assets open a file
      // descriptor under the playlist folder, so folder
      // "Audio358626/playlist_820885_711648_358626" and URI "a.mp3" give
      // "Audio358626/playlist_820885_711648_358626/a.mp3"; other tracks use FileMetadataTask on
      // the URI.
      case 3: {
        final AudioItem audioItem = this.pendingTrack;
        if (audioItem != null) {
          if (audioItem.source.isLive()) {
            if (this.isNewTrackHtml(audioItem.uri)) {
              this.pendingTrack = audioItem;
              final StreamMetadataTaskCallback callback = new TrackInfoResultCallback(this, audioItem);
              final StreamMetadataTask streamTask = new StreamMetadataTask(callback);
              this.trackInfoTask = streamTask;
              streamTask.execute(new String[] { audioItem.uri });
            } else {
              this.showTrackInfo(audioItem, StreamMetadata.empty());
            }
            break;
          }
          this.pendingTrack = audioItem;
          // Shared by the asset and file tasks.
          final MetadataTaskCallback fileMetadataTaskCallback = new PlaylistInfoResultCallback(this, audioItem);
          if (audioItem.isAsset()) {
            final AssetMetadataTask assetTask = new AssetMetadataTask(fileMetadataTaskCallback);
            this.trackInfoTask = assetTask;
            try {
              String assetName = audioItem.uri;
              final String folder = (this.playlist != null) ? this.playlist.folder : "Audio358626/playlist_820885_711648_358626";
              if ((folder != null) && (!"".equals(folder))) {
                assetName = folder + "/" + assetName;
              }
              final AssetFileDescriptor afd = this.getAssets().openFd(assetName);
              assetTask.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e) {
              // A missing asset clears the fetch state and posts ShowTrackInfoRunnable for the
              // track rather than leaving the progress dialog up.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrack = null;
              if (this.handler != null) {
                this.handler.post(new ShowTrackInfoRunnable(this, audioItem));
              }
            }
            break;
          }
          final FileMetadataTask fileTask = new FileMetadataTask(fileMetadataTaskCallback);
          this.trackInfoTask = fileTask;
          fileTask.execute(new String[] { audioItem.uri });
          break;
        }
        // With no pending track, the progress dialog is removed and the track info is reported
        // unavailable.
        if (this.handler != null) {
          this.handler.post(new UnableToGetInfoRunnable(this));
        }
        break;
      }
    }
  }

  /**
   * Checks the submenu item matching each saved mode; any shuffle mode other than SEQUENTIAL
   * checks "on", and any repeat mode not listed checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      final SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem modeItem = null;
        final Playlist.ShuffleMode shuffleMode = this.getShuffleModeSetting();
        switch (shuffleMode) {
          default: {
            modeItem = subMenu.findItem(R.id.shuffle_mode_on);
            break;
          }
          case SEQUENTIAL: {
            modeItem = subMenu.findItem(R.id.shuffle_mode_off);
            break;
          }
        }
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      final SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        MenuItem modeItem = null;
        final Playlist.RepeatMode repeatMode = this.getRepeatModeSetting();
        switch (repeatMode) {
          default: {
            modeItem = subMenu.findItem(R.id.repeat_mode_off);
            break;
          }
          case ONE_TRACK: {
            modeItem = subMenu.findItem(R.id.repeat_mode_single);
            break;
          }
          case ALL_TRACKS: {
            modeItem = subMenu.findItem(R.id.repeat_mode_all);
            break;
          }
          case OFF: {
            modeItem = subMenu.findItem(R.id.repeat_mode_off);
            break;
          }
        }
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from ensureStoragePermission and map to set types 1, 2 and 4. An empty grant
   * array, as after an interrupted request, or a denial does nothing. The pending fields are
   * cleared afterwards for every code, including those passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          this.startSetRingtoneService(this.pendingPermissionTrack, 1);
          break;
        }
        break;
      }
      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          this.startSetRingtoneService(this.pendingPermissionTrack, 2);
          break;
        }
        break;
      }
      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          this.startSetRingtoneService(this.pendingPermissionTrack, 4);
          break;
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    this.pendingPermissionRequest = -1;
    this.pendingPermissionTrack = -1;
  }

  /**
   * On return from the background, an expandable playlist is refreshed from the manager's saved
   * status: EXPANDED triggers a new expansion and SAVED reloads the file, accepting one up to 24
   * hours old. Other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus status = Audio358626_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylistFile(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that this instance is being retained across a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what onCreate reads back. The track-info scroll offset is captured only while that
   * dialog is showing; otherwise no offset is written. pendingTrack is saved only when non-null,
   * which is how onCreate knows a fetch was running.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrack);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      final View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        this.trackInfoScrollY = scrollview.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the playback service once, guarded by both bind flags, with a START action and player
   * type 0, and registers the service, ringtone and playlist-manager receivers, each only if not
   * already registered. bindPlaybackControls runs last; with no service reference yet it leaves
   * the seek bar disabled, and onServiceConnected binds the controls again later.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBindRequested)) {
      this.serviceBindRequested = true;
      final Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.broadcast.STATE_CHANGED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.POSITION_CHANGED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.TRACK_CHANGED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      final IntentFilter ringtoneFilter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      final IntentFilter playlistFilter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }
    this.bindPlaybackControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels cache sync, unbinds
   * the service if bound or a bind is pending, and unregisters all three receivers, mirroring
   * onStart. Cached views are dropped because later calls look them up again, and refresh progress
   * is hidden, which also clears any deferred request.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Audio358626_PlaylistManager.isSaving(this)) {
      this.savePlaylistFile();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.serviceBindRequested) {
      this.unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshItem();
  }

  @Override
  protected void onToolbarSwatchReady(final int backgroundColor, final int color) {
    // backgroundColor -1 means no swatch color, so the controls background is left unchanged.
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      final LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyToolbarTheme(color);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Supplies the activity layout.
   */
  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }
  
  /**
   * Mirrors the playback service's local broadcasts on the controls, ignoring every one unless the
   * service holds this screen's playlist. A state change updates title, buttons, seek bar and
   * blink timer and then redraws the list; a position change moves the seek bar; a now-playing
   * change updates the title; an error shows its message as the title. TRACK_CHANGED is received
   * but changes nothing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!Audio358626.this.isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.STATE");
        intent.getIntExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws on a missing or unknown state name, so the broadcast must carry a
        // valid PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the now-playing text and the pause button, resets the position to 0:00
          // and stops blinking.
          case Preparing: {
            if (Audio358626.this.audioService != null) {
              Audio358626.this.setTrackTitle(Audio358626.this.audioService.getNowPlayingText());
            }
            Audio358626.this.updatePlayControls(true);
            if (Audio358626.this.blinkTimer != null && Audio358626.this.currentTimeView != null) {
              Audio358626.this.blinkTimer.stop();
              Audio358626.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            if (Audio358626.this.seekBar != null) {
              Audio358626.this.seekBar.setProgress(0);
            }
            Audio358626.this.setCurrentTimeText("0:00");
            break;
          }
          // The seek bar is looked up again because onStop may have cleared it, and the title is
          // blanked unless it already reads no_track.
          case Stopped: {
            if (Audio358626.this.seekBar == null) {
              Audio358626.this.seekBar = (SeekBar)Audio358626.this.findViewById(R.id.seekbar);
            }
            if (Audio358626.this.seekBar != null) {
              Audio358626.this.seekBar.setProgress(0);
            }
            Audio358626.this.setCurrentTimeText("0:00");
            Audio358626.this.updatePlayControls(false);
            if (Audio358626.this.blinkTimer != null && Audio358626.this.currentTimeView != null) {
              Audio358626.this.blinkTimer.stop();
              Audio358626.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            if (Audio358626.this.statusText != null && !Audio358626.this.statusText.equals(Audio358626.this.getString(R.string.no_track))) {
              Audio358626.this.setTrackTitle("");
            }
            break;
          }
          // Rebinding the controls reloads duration and position and restarts the progress loop.
          case Playing: {
            Audio358626.this.bindPlaybackControls();
            Audio358626.this.updatePlayControls(true);
            if (Audio358626.this.blinkTimer != null && Audio358626.this.currentTimeView != null) {
              Audio358626.this.blinkTimer.stop();
              Audio358626.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Paused: {
            Audio358626.this.updatePlayControls(false);
            // Paused blinks the current time until playback resumes or stops.
            if (Audio358626.this.blinkTimer != null) {
              Audio358626.this.blinkTimer.start();
            }
            break;
          }
          default:
            break;
        }
        final RecyclerView.Adapter adapter = Audio358626.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio358626.this.seekBar != null) {
          final int seekPos = intent.getIntExtra("com.cyvetra.mlringtoneoffilelengkap.extra.SEEK_POSITION", 0);
          Audio358626.this.seekBar.setProgress(seekPos);
          Audio358626.this.setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      } else if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string. A non-empty text while the service is stopped
        // becomes an empty title unless the title already shows no_track; for example a stopped
        // service announcing "Song" while the title reads "Song" leaves the title blank.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = Audio358626.this.getString(R.string.no_track);
        } else if (Audio358626.this.audioService != null && Audio358626.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio358626.this.statusText != null && !Audio358626.this.statusText.equals(Audio358626.this.getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        Audio358626.this.setTrackTitle(nowPlayingText);
      } else if (!"com.cyvetra.mlringtoneoffilelengkap.broadcast.TRACK_CHANGED".equals(action) && "com.cyvetra.mlringtoneoffilelengkap.broadcast.ERROR".equals(action)) {
        final String errorMsg = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.ERROR_MESSAGE");
        if (errorMsg != null) {
          Audio358626.this.setTrackTitle(errorMsg);
        }
      }
    }
  }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Installs playlists produced by the manager. LOADED and EXPANDED both replace the local
	 * playlist with the manager's current one, reapply the saved modes, sync it into the service
	 * and refresh the adapter and indicators; LOADED also writes it back to file, rebinds the
	 * controls and restarts blinking for a paused service. NOT_LOADED starts an expansion,
	 * EXPANDED hides refresh progress, and an ERROR with ERROR_EXPANDING status hides it too.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// serviceMatches is computed against the list on screen before it is replaced. It
				// is false with no service or when the service holds a different list, and true
				// when the service's list is null, so a bound service with no list receives the
				// new playlist through the hand-over below.
				boolean serviceMatches = true;
				if ((Audio358626.this.audioService == null) || ((Audio358626.this.audioService.getPlaylist() != null) && !Audio358626.this.audioService.getPlaylist().isSamePlaylist(Audio358626.this.playlist)))
				{
					serviceMatches = false;
				}
				final Playlist.RepeatMode repeatMode = Audio358626.this.getRepeatModeSetting();
				final Playlist.ShuffleMode shuffleMode = Audio358626.this.getShuffleModeSetting();
				final Playlist currentPlaylist = Audio358626_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					Audio358626.this.playlist = currentPlaylist;
					Audio358626.this.playlist.repeatMode = repeatMode;
					Audio358626.this.playlist.shuffleMode = shuffleMode;
					Audio358626.this.syncServicePlaylist(Audio358626.this.playlist);
					Audio358626.this.refreshAdapter();
					Audio358626.this.updateShuffleIndicator(Audio358626.this.getShuffleModeSetting());
					Audio358626.this.updateRepeatIndicator(Audio358626.this.getRepeatModeSetting());
					// Saving right after loading writes back the list with the reapplied shuffle
					// and repeat modes.
					Audio358626.this.savePlaylistFile();
					if (serviceMatches)
					{
						// serviceMatches is false whenever audioService is null, so the service
						// reference is non-null here.
						Audio358626.this.audioService.setPlaylist(Audio358626.this.playlist);
						Audio358626.this.audioService.errorCount = 0;
					}
					Audio358626.this.bindPlaybackControls();
					if (Audio358626.this.audioService != null && Audio358626.this.isCurrentPlaylistPlaying() && Audio358626.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// A paused service on this list blinks the current time again.
						if (Audio358626.this.blinkTimer != null)
						{
							Audio358626.this.blinkTimer.start();
						}
					}
				}
			}
			else if ("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Audio358626.this.expandPlaylist();
			}
			else if ("com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceMatches = true;
				if ((Audio358626.this.audioService == null) || ((Audio358626.this.audioService.getPlaylist() != null) && !Audio358626.this.audioService.getPlaylist().isSamePlaylist(Audio358626.this.playlist)))
				{
					serviceMatches = false;
				}
				final Playlist.RepeatMode repeatMode = Audio358626.this.getRepeatModeSetting();
				final Playlist.ShuffleMode shuffleMode = Audio358626.this.getShuffleModeSetting();
				final Playlist currentPlaylist = Audio358626_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					Audio358626.this.playlist = currentPlaylist;
					Audio358626.this.playlist.repeatMode = repeatMode;
					Audio358626.this.playlist.shuffleMode = shuffleMode;
					Audio358626.this.syncServicePlaylist(Audio358626.this.playlist);
					Audio358626.this.refreshAdapter();
					Audio358626.this.updateShuffleIndicator(Audio358626.this.getShuffleModeSetting());
					Audio358626.this.updateRepeatIndicator(Audio358626.this.getRepeatModeSetting());
					if (serviceMatches)
					{
						Audio358626.this.audioService.setPlaylist(Audio358626.this.playlist);
						Audio358626.this.audioService.errorCount = 0;
					}
				}
				// Progress is hidden even when the manager had no playlist to install.
				Audio358626.this.hideRefreshItem();
			}
			else if (!"com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing status extra is ignored; a present one must name a PlaylistStatus
				// constant or valueOf throws. Only ERROR_EXPANDING changes the screen.
				final String statusName = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio358626.this.hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with this playlist off the UI thread; host must be assigned before
	 * execute, as all reads go through it. Flagged entries are unflagged unless files are kept and
	 * the file exists; unflagged DOWNLOADED entries are flagged when kept, else reset to NONE.
	 * With a service, QUEUED entries download when auto-download is on, stale PLAYING or STREAMING
	 * marks become STOPPED, and the service's current track is marked STREAMING, PLAYING or
	 * PAUSED. Any change makes onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio358626 host;
		
		@Override
		protected Boolean doInBackground(final Void... params)
		{
			final Playlist hostPlaylist = host.playlist;
			boolean modified = false;
			if (hostPlaylist != null && host.audioCacheService != null)
			{
				final boolean isKeepCache = CacheSettings.isKeepingFiles();
				final boolean isAutoDownload = CacheSettings.isAutoDownload();
				if (host.audioService != null)
				{
					final boolean isCurrent = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service holds another playlist, isCurrentItem does not matter,
					// because every use below also depends on isCurrent.
					final AudioItem currentItem = isCurrent ? host.audioService.getCurrentItem() : AudioItem.empty();
					final int n = host.playlist.size();
					modified = false;
					// isCancelled is checked before each track, so cancelling in onStop ends the
					// loop between items.
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						final AudioItem item = host.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (host.audioCacheService.containsEntry(uri))
							{
								final CacheItem cacheEntry = host.audioCacheService.getItem(uri);
								if (cacheEntry.flagged)
								{
									if (!(isKeepCache && host.cachedFileExists(cacheEntry.filePath)))
									{
										host.audioCacheService.setFlag(uri, false);
										modified = true;
									}
								}
								else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isKeepCache && host.cachedFileExists(cacheEntry.filePath))
									{
										host.audioCacheService.setFlag(uri, true);
									}
									else
									{
										host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								final CacheItem.CacheState status = cacheEntry.state;
								if (isAutoDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
									{
										host.audioCacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem))
								{
									// For example, a track still marked PLAYING after the service
									// moved to another track, or to another playlist, is set to
									// STOPPED.
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// Only the service's current track on this playlist gets a live
							// status; a stopped service leaves that entry as it is.
							if (isCurrent && isCurrentItem)
							{
								if (host.audioService.isPlaying())
								{
									if (host.audioService.isStreaming())
									{
										host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (host.audioService.isPaused())
								{
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the flag and DOWNLOADED reconciliation runs;
					// statuses such as QUEUED or PLAYING are not touched.
					final int n = host.playlist.size();
					modified = false;
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						final AudioItem item = host.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (host.audioCacheService.containsEntry(uri))
							{
								final CacheItem cacheEntry = host.audioCacheService.getItem(uri);
								if (cacheEntry.flagged)
								{
									if (isKeepCache && host.cachedFileExists(cacheEntry.filePath))
									{
										continue;
									}
									host.audioCacheService.setFlag(uri, false);
								}
								else
								{
									if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED)
									{
										// Unflagged entries in any state other than DOWNLOADED are
										// skipped without counting as a change.
										continue;
									}
									if (isKeepCache && host.cachedFileExists(cacheEntry.filePath))
									{
										host.audioCacheService.setFlag(uri, true);
									}
									else
									{
										host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				final AudioCacheService service = host.audioCacheService;
			}
			return modified;
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(final Boolean modified)
		{
			// A cancelled task, an unchanged cache or a missing list view leaves the adapter
			// alone.
			if (!isCancelled() && modified && host.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
