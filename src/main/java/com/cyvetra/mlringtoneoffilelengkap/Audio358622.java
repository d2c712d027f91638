/*
 * Drives a playlist screen for bundled audio tracks. It builds or obtains a Playlist from resource
 * arrays, shows it in a RecyclerView, and sends play, pause, stop, previous and next requests as
 * intents to the bound AudioService. When the track list is expandable, the list is not built
 * locally: it is requested from Audio358622_PlaylistManager through LOAD, EXPAND and SAVE intents
 * and comes back as local broadcasts, which PlaylistManagerReceiver hands to the service through
 * syncServicePlaylist. Playback state, position and now-playing text flow the other way, from
 * service broadcasts into AudioServiceReceiver, which updates the seek bar, time labels, buttons
 * and title. Shuffle and repeat choices live in shared preferences and are copied onto both the
 * local playlist and the service's one. The service binding and the three receivers are set up in
 * onStart and released in onStop, and audioService stays null until the binding connects.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Activity behind the track list screen; it listens to its own control buttons through onClick and
 * to row taps and long presses through the TrackListAdapter callbacks, so the adapter is
 * constructed with this activity passed as listener more than once in refreshList.
 */
public class Audio358622 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {

  /**
   * Resource ids of the four parallel string arrays that define the tracks; they feed
   * Playlist.isExpandable, the local PlaylistBuilder in onCreate and the extras of the EXPAND
   * intent, so all three paths read the same definition.
   */
  private static final int PlaylistTrackFiles = R.array.Audio358622_track_files;
  private static final int PlaylistTrackTitles = R.array.Audio358622_track_titles;
  private static final int PlaylistTrackDescriptions = R.array.Audio358622_track_descriptions;
  private static final int PlaylistTrackTypes = R.array.Audio358622_track_types;

  /**
   * File name of the stored playlist, passed to the manager service for load, save and expand
   * requests and to createLoadIntent inside makePlayPendingIntent.
   */
  private static final String PLAYLIST_FILE = "Audio358622_playlist.json";
  /**
   * Folder of this playlist's bundled files; onPrepareDialog prefixes asset names with it, so an
   * item uri "a.mp3" is opened as "Audio358622/playlist_820885_711648_358622/a.mp3".
   */
  private static final String PLAYLIST_STORAGE_NAME = "Audio358622/playlist_820885_711648_358622";
  private static final String EXTRA_PLAYLIST_FILENAME = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_TRACK_INDEX = "com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE";
  private static final String EXTRA_FROM_URI = "com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI";
  private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  /**
   * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. onCreate passes 0 instead when a
   * track info dialog must be restored.
   */
  private static final long LOAD_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
  /**
   * Keys in two different preference files: PLAYLIST_STATE goes to Activity.getPreferences(0) in
   * savePlaylistState, while the shuffle and repeat keys go to the shared file returned by the
   * private getPreferences().
   */
  private static final String PLAYLIST_STATE = "playerState";
  private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
  private static final String AUDIO_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Ids for the managed dialogs. DIALOG_PROGRESS is shown first and its onPrepareDialog starts the
   * metadata lookup, whose result opens DIALOG_TRACK_INFO.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  /**
   * The first three codes both choose the sound type in saveAsSoundWithPermission and serve as
   * runtime permission request codes, so onRequestPermissionsResult can map a grant back to the
   * right type; 50 marks the return from the system write-settings screen.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Context menu group ids. onCreateContextMenu stores the track position as the item id and the
   * action as the group id, and onContextItemSelected switches on the group.
   */
  private static final int MENU_GRP_RINGTONE = 1;
  private static final int MENU_GRP_NOTIFICATION = 2;
  private static final int MENU_GRP_ALARM = 3;
  private static final int MENU_GRP_SHARE = 4;
  private static final int MENU_GRP_TRACK_INFO = 6;
  private static final int MENU_GRP_CACHE = 11;
  private static final int MENU_GRP_CACHE_DOWNLOAD = 12;
  private static final int MENU_GRP_CACHE_ABORT = 13;
  private static final int MENU_GRP_JUMP_TO_TRACK = 14;
  private static final int MENU_GRP_JUMP_TO_TIME = 15;
  private static final int MENU_GRP_PAUSE_TRACK = 16;
  private static final int MENU_GRP_STOP_TRACK = 17;
  private static final int MENU_GRP_RESET_TRACK = 18;
  private static final int MENU_GRP_DELETE_DOWNLOAD = 19;

  private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

  /**
   * Keys for onSaveInstanceState and onCreate; they carry the track info dialog, the status line
   * and the refresh action across recreation.
   */
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_STATUS_TEXT = "StatusText";
  private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Text shown in both time labels whenever no position or duration is known.
   */
  private static final String TIME_ZERO_TEXT = "0:00";

  /**
   * Receives the audio service's local broadcasts and mirrors them into the controls; registered
   * in onStart and unregistered in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about a playlist other than this activity's one are dropped, so another
      // screen's playback does not move this screen's seek bar or title.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.STATE");
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // Enum.valueOf throws if the state extra is missing or is not one of the PlaybackState
        // constant names.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // A new track is being prepared: show its title, switch to the pause button, end any
          // paused blinking with the time label visible, and reset the position to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText(TIME_ZERO_TEXT);
            break;
          case Playing:
            // setupSeekBar reads the new track's duration as the bar's maximum and starts the
            // once-a-second progress polling while playing.
            setupSeekBar();
            updatePlayPauseButtons(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // Paused: the play button returns and the current time label starts blinking through
            // progressBlinker.
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          case Stopped:
            // onStop clears seekBar, so it is looked up again here before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText(TIME_ZERO_TEXT);
            updatePlayPauseButtons(false);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is cleared on stop unless it already shows the "no track" placeholder,
            // which is left in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
        }
        // Redraws every row so the adapter can mark the playing track anew; recyclerView is
        // assumed set by onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra uses the same units as the bar's maximum, which setupSeekBar takes
        // from audioService.getDuration().
        if (seekBar != null) {
          int position = intent.getIntExtra("com.cyvetra.mlringtoneoffilelengkap.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the "no track" string; otherwise, while the service is
        // stopped and a real title is shown, the title is blanked instead of updated.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          // Keep the title empty while the player is stopped
          text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.ERROR".equals(action)) {
        // Service errors replace the title text; a missing message leaves the title as it was.
        String message = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Registered in onStart for the two results of the ringtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives the results of LOAD, EXPAND and SAVE requests sent to the playlist manager service
   * and installs the playlist it has prepared.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playlistIsPlaying;
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      if ("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // By operator precedence this is "no service, or (service has a list and it is a different
        // list)". Example: service bound with a null list keeps the flag true; service bound
        // playing another screen's list sets it false.
        playlistIsPlaying = true;
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          playlistIsPlaying = false;
        }
        // The saved shuffle and repeat choices are read before the loaded copy replaces the
        // current playlist, so the loaded copy carries the user's current settings rather than the
        // stored ones.
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        // The manager service keeps the prepared playlist in a static slot; a null result leaves
        // the current list and screen untouched.
        Playlist loadedPlaylist = Audio358622_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service is synced before the list is redrawn so the adapter sees the current index
          // recovered from the service.
          syncServicePlaylist(Audio358622.this, playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the freshly loaded playlist, with its current modes, back through the manager's
          // SAVE request.
          savePlaylist();
          if (playlistIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          // Runs whether or not this list is playing; setupSeekBar disables the bar itself when it
          // is not.
          setupSeekBar();
          if (audioService != null && isPlayingThisPlaylist()) {
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (AudioService.PlaybackState.Paused == state) {
              if (progressBlinker != null) {
                progressBlinker.start();
              }
            }
          }
        }
      }
      else if ("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored playlist could be loaded, so it is built again from the resource arrays
        // through an EXPAND request.
        expandPlaylist();
      }
      else if ("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same installation as for a loaded playlist, without the save (the EXPAND request already
        // asked the manager to save) and always ending the refresh spinner, even when no playlist
        // came back.
        playlistIsPlaying = true;
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          playlistIsPlaying = false;
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio358622_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio358622.this, playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playlistIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws if the status string is not a PlaylistStatus name; only an expand error
          // ends the refresh spinner, because only expansion started it.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Publishes an empty playlist shell (folder, modes, id) to the manager before starting the
   * EXPAND request, so the service fills in that shell; the resource ids in the extras tell it
   * which arrays to read, and the refresh spinner runs until PLAYLIST_EXPANDED or an expand error
   * arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio358622_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = PLAYLIST_STORAGE_NAME;
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    // The id is this activity's class name, the same value the hard-coded list in onCreate gets.
    builder.id = getClass().getName();
    Audio358622_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILES_RES_ID", PlaylistTrackFiles);
    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TITLES_RES_ID", PlaylistTrackTitles);
    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PlaylistTrackDescriptions);
    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", PlaylistTrackTypes);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Asks the manager service to read PLAYLIST_FILE with the given maximum age; the outcome comes
   * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMS) {
    Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.action.LOAD", null,
        this, Audio358622_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
    startService(intent);
  }

  /**
   * The current playlist is put into the manager's static slot first, because the SAVE intent
   * names only the file and the service writes whatever is in that slot.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.action.SAVE", null,
        this, Audio358622_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
    Audio358622_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // TrackListAdapter callbacks
  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GRP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices that report telephony (see isCellPhone);
      // notification and alarm entries depend only on their flags.
      if (showRingtoneMenu && isCellPhone()) {
        menu.add(MENU_GRP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu) {
        menu.add(MENU_GRP_NOTIFICATION, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        menu.add(MENU_GRP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        menu.add(MENU_GRP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Returns the activity's name, to be used for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio358622_activity_title); }

  /**
   * Returns a general type string, to be used for analytics.
   */
  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Returns an array of the names of the parent classes in the navigation hierarchy.
   */
  @Override
  public String[] getParentClassNamesArray() {
    // Class names come from a string array resource rather than code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Returns true if the activity is a secondary activity that shows detail information.
   */
  @Override
  protected boolean isDetailActivity() { return false; }

  /**
   * Returns true if the parent of this activity can be reached.
   */
  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static helper, passing the key "material".
    return sharedActivityHelper.isReachable(this, "material");
  }

  /**
   * Returns true if this activity should display a toolbar.
   */
  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the system write-settings screen. If the permission is now held and a request is
    // pending, the sound is set with the saved request code and track; otherwise the pending
    // request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          saveAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // View.onClickListener implementation
  @Override
  public void onClick(View view) {
    // Handles the control bar buttons; a null view is ignored.
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      // Play hands this activity's playlist to the service first, so the service plays this list
      // even if it last played another; the index is the playlist's current one, or 0 without a
      // playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // With this list playing, the service moves to the previous track; otherwise only the local
      // current index moves and rows are redrawn, so the next Play starts from that track.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPrevAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      // Same split as Previous: the service advances while playing this list, else the local
      // playlist advances with a MANUAL reason.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between its two modes; any mode other than SEQUENTIAL counts as on, so the
      // next tap turns it off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step saved and announced by
      // setRepeatMode.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The position stored as the item id in onCreateContextMenu; -1 marks items this activity did
    // not add, which go to the superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    else {
      int groupId = item.getGroupId();
      Intent intent = null;
      switch (groupId) {
        // Only remembers the item and opens the progress dialog; onPrepareDialog for
        // DIALOG_PROGRESS starts the metadata lookup for gettingTrackItem.
        case MENU_GRP_TRACK_INFO:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              track.source.isLive();
              gettingTrackItem = track;
              // Track info is shown in onPrepareDialog
              showDialog(DIALOG_PROGRESS);
            }
          }
          return true;
        case MENU_GRP_RINGTONE:
          if (showRingtoneMenu) {
            // Setting a system sound needs the write-settings permission; without it,
            // requestWriteSettingsPermission stores the request and onActivityResult resumes it.
            if (canWriteSettings()) {
              saveAsSoundWithPermission(REQUEST_RINGTONE, position);
            }
            else {
              requestWriteSettingsPermission(REQUEST_RINGTONE, position);
            }
            return true;
          }
          break;

        case MENU_GRP_NOTIFICATION:
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              saveAsSoundWithPermission(REQUEST_NOTIFICATION, position);
            }
            else {
              requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
            }
            return true;
          }
          break;
        case MENU_GRP_ALARM:
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              saveAsSoundWithPermission(REQUEST_ALARM, position);
            }
            else {
              requestWriteSettingsPermission(REQUEST_ALARM, position);
            }
            return true;
          }
          break;
        // Shares a text built by describeItem through the system send chooser; a missing item or
        // playlist shows a toast and falls to the final return true.
        case MENU_GRP_SHARE:
          if (showShareMenu) {
            if (playlist != null) {
              AudioItem track = playlist.getItem(position);
              if (track != null) {
                String text = describeItem(track);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        // Queues a download that starts playback once finished: the pending intent made by
        // makePlayPendingIntent carries the track index and a way to reload the playlist. The
        // bound cache service is used directly, otherwise a DOWNLOAD intent with the same pending
        // intent starts it.
        case MENU_GRP_CACHE:
          if (playlist != null) {
            AudioItem cache_item = playlist.getItem(position);
            if (cache_item != null) {
              if (cache_item.isDownloadable() && !cache_item.source.isLive()) {
                // A fresh request code per download keeps the pending intents from replacing one
                // another, since PendingIntent reuses an existing one for the same code and
                // matching intent.
                int requestCode = RequestCodes.next();
                PendingIntent pendingIntent = makePlayPendingIntent(requestCode, playlist, position,
                        cache_item.title);
                if (pendingIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(cache_item.uri, false, true, pendingIntent);
                  }
                  else {
                    intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, cache_item.uri);
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", true);
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                  return true;
                }
              }
            }
          }
          break;
        // Plain download without autoplay, again through the bound service or a DOWNLOAD intent;
        // live streams and non-downloadable items are skipped.
        case MENU_GRP_CACHE_DOWNLOAD:
          if (playlist != null) {
            AudioItem cache_item = playlist.getItem(position);
            if (cache_item != null) {
              if (cache_item.isDownloadable() && !cache_item.source.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.download(cache_item.uri);
                }
                else {
                  intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra(EXTRA_FROM_URI, cache_item.uri);
                  intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", false);
                  startService(intent);
                }
                return true;
              }
            }
          }
          break;

        case MENU_GRP_CACHE_ABORT:
          // Cancelling needs the bound cache service; there is no intent fallback for this action.
          if (playlist != null && audioCacheService != null) {
            AudioItem cache_item = playlist.getItem(position);
            if (cache_item != null) {
              audioCacheService.cancelDownload(cache_item.uri);
              return true;
            }
          }
          break;

        // Both jump groups start playback of the chosen row from its start through playTrack.
        case MENU_GRP_JUMP_TO_TRACK:
        case MENU_GRP_JUMP_TO_TIME:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          return true;

        // Pause, Stop and Reset act on the player only when the service holds this playlist and
        // the row is playable; autoplay is switched off first so the service does not continue by
        // itself.
        case MENU_GRP_PAUSE_TRACK:
          if (audioService != null && playlist != null) {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isPlayable(position);
            if (playingThisList) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
              return true;
            }
          }
          break;
        case MENU_GRP_STOP_TRACK:
          if (audioService != null && playlist != null) {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isPlayable(position);
            if (playingThisList) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
              return true;
            }
          }
          break;
        // Resets the stored position of a track to zero: when this list is playing, the player
        // also seeks to 0; when it is not, only the cache service's saved progress is cleared.
        // Rows are redrawn to show the new progress.
        case MENU_GRP_RESET_TRACK:
          if (audioService != null && playlist != null) {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isPlayable(position);
            boolean needsReset = false;
            if (playingThisList) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.uriAt(position), 0);
              }
              needsReset = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.uriAt(position), 0);
              needsReset = true;
            }
            if (needsReset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        // Deletes the cached file through the bound service, or starts a DELETE intent for the
        // cache service when not bound.
        case MENU_GRP_DELETE_DOWNLOAD:
          if (playlist != null) {
            AudioItem cache_item = playlist.getItem(position);
            if (cache_item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(cache_item.uri);
              }
              else {
                intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI, cache_item.uri);
                startService(intent);
              }
              return true;
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      // Every group that reaches here consumes the selection, even when its action did nothing.
      return true;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers the receivers on this manager.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio358622_activity_title);

    // Inflates the control bar from the stub; with NO_ID as the inflated id, the bar keeps the id
    // from its own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons may already have been looked up by updatePlayPauseButtons, so they are only
    // searched for when still null.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // recyclerView must exist in the layout: later code calls getAdapter on it without null
    // checks.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once; -1 means not yet known and is used by the share fallbacks.
    if (appNameResId == -1) {
      appNameResId = AppColors.getAppNameResId(this);
    }
    boolean trackInfoPending;

    // A track info dialog counts as pending when it was showing or when a lookup item was saved,
    // so the playlist request below uses a max age of 0 in that case.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
      gettingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (gettingTrackItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

      // The saved status line is re-applied so the title survives rotation before the service
      // sends new text.
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
      needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
    }
    else {
      trackInfoPending = false;
    }

    // Check the intent. Whatever activity called this one may have packed some settings.

    Intent intent = getIntent();
    if (intent != null) {
      // Track to start automatically, or -1 for none; refreshList or the service connection
      // consumes it once and resets it to -1.
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    pendingPlay = false;
    // If the manager is not already loading or expanding, this decides how the list is obtained:
    // an expandable list is loaded from PLAYLIST_FILE and arrives later through the receiver,
    // while any other list is built at once from the arrays.
    if (!Audio358622_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          PlaylistTrackTypes, PlaylistTrackFiles);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAgeMS = LOAD_MAX_AGE_MILLISECS;
        if (showingTrackInfo || trackInfoPending) {
          maxAgeMS = 0;
        }
        loadPlaylist(maxAgeMS);
      }
      else {
        // Create this hard-coded list
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_STORAGE_NAME;
        builder = builder.addTracks(this, PlaylistTrackFiles, PlaylistTrackTitles,
            PlaylistTrackDescriptions, PlaylistTrackTypes);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    else {
      // The manager is still working from an earlier start; its result will arrive through the
      // receiver registered in onStart. Only a fresh start recomputes the flags, since a restored
      // state already holds them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            PlaylistTrackTypes, PlaylistTrackFiles);
        needRefresh = playlistExpandable;
      }
      if (Audio358622_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to take the icon color from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)	{
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView because onPrepareDialog fills its fields and
        // onSaveInstanceState reads its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops a running lookup and removes the dialog so the next
        // request builds a new one; when no task is running, the dialog is just dismissed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Saves the scroll position and playback state first, then rebuilds the list through EXPAND,
      // which also starts the spinner.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share: {
        // Share text comes from the service when it has a track: "listening to" plus the
        // now-playing title, then the uri if shareable. Example: title "Song A", uri "a.mp3" gives
        // the listening text for "Song A" followed by " a.mp3". Without a service track, the local
        // current item is described; an empty result falls back to the app name.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingTitle = audioService.getNowPlayingText();
          if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
              !nowPlayingTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlayingTitle);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.isShareable()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += track.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeItem(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      // This entry only shows the "no current track" toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }
    // Unhandled items, including the two shuffle entries, also go to the superclass.
    return handled ? true : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Keeps the list scroll position and playback state in the activity's own preferences whenever
    // the screen leaves the foreground.
    savePlaylistState();
    retainingConfig =  false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // Nothing is filled unless showingTrackInfo is set and the view has been inflated by
      // onCreateDialog.
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          }
          else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }
        // Artist, album, year, status and description sections share one pattern: heading, divider
        // line and text are shown together when the value is non-empty, otherwise all three are
        // hidden.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);

            // The saved scroll offset is applied in a posted runnable because the scroll view can
            // only scroll after the new text has been laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_PROGRESS) {
      final AudioItem item = gettingTrackItem;
      if (item != null) {
        // Live streams ask the stream for status data, unless this uri is the one in lastBadHtml;
        // then an empty result is shown straight away.
        boolean isLive = item.source.isLive();
        if (isLive) {
          if (hasNewStatus(item.uri)) {
            gettingTrackItem = item;
            StreamMetadataTask.ItemCallback callback =
                new StreamMetadataTask.ItemCallback() {
                  @Override
                  public void onMetadataLoaded(StreamMetadata result) {
                    lastBadHtml = null;
                    showTrackInfo(item, result);
                  }

                  @Override
                  public void onError(String itemUri, int errorCode) {
                    // The error may arrive off the UI thread, so the dialog removal and toast are
                    // posted to the handler while the lookup state is cleared here.
                    if (handler != null) {
                      handler.post(new Runnable() {
                        @Override
                        public void run() {
                          removeDialog(DIALOG_PROGRESS);
                          String text = getString(R.string.error_audio_download_failed, "");
                          Toast.makeText(Audio358622.this, text, Toast.LENGTH_LONG).show();
                        }
                      });
                    }
                    gettingTrackItem = null;
                    trackInfoTask = null;
                    lastBadHtml = null;
                  }
                };
            StreamMetadataTask shoutcastTask = new StreamMetadataTask(callback);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
          }
          else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        }
        else {
          // Files get their tags read by a metadata task; both kinds report to LoadResultHandler,
          // which shows the item's own title and description.
          gettingTrackItem = item;
          LoadResultHandler callback = new LoadResultHandler(item);
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
            trackInfoTask = assetTask;
            try {
              String assetName = item.uri;
              // Without a playlist the default storage folder is used; an empty folder leaves the
              // asset name unprefixed.
              String folder = playlist != null ? playlist.folder : PLAYLIST_STORAGE_NAME;
              if (folder != null && !"".equals(folder)) {
                assetName = folder + "/" + assetName;
              }
              AssetFileDescriptor fd = getAssets().openFd(assetName);
              assetTask.execute(new AssetFileDescriptor[]{fd});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    Toast.makeText(Audio358622.this, R.string.error_no_external_storage,
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
          else {
            FileMetadataTask fileTask = new FileMetadataTask(callback);
            trackInfoTask = fileTask;
            fileTask.execute(new String[]{item.uri});
          }
        }
      }
      else {	// Nothing to do
        // No item to look up, for example after a restore without one: the progress dialog is
        // removed and an error toast shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_PROGRESS);
              String message = getString(R.string.error_audio_download_failed, "");
              Toast.makeText(Audio358622.this, message, Toast.LENGTH_LONG).show();
            }
          });
        }

      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus playlistStatus = Audio358622_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(LOAD_MAX_AGE_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig =  true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (gettingTrackItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackItem);
    }
    outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
    outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.broadcast.STATE_CHANGED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.POSITION_CHANGED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.TRACK_CHANGED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Disables the bar until the service connects; the connection callback calls setupSeekBar
    // again.
    setupSeekBar();
  }

  @Override
  protected void onStop() {
    // Saves an expandable playlist unless the manager is saving or expanding already, which would
    // write the file anyway.
    super.onStop();
    if (playlistExpandable) {
      if (!Audio358622_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // unbindService is also called while a bind is still pending, since bindService already
    // registered the connection.
    if (serviceBound || serviceStarting) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping these references makes later updates look the views up again; setupSeekBar also
    // uses a null title view as the cue to reset the title from the service.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int toolbarIconsColor) {
    if (statusBarColor != -1) {
      toolbarColor = statusBarColor;
      LinearLayout buttons_layout = (LinearLayout) findViewById(R.id.music_controls);
      if (buttons_layout != null) {
        buttons_layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(toolbarIconsColor);
  }

  @Override
  protected void onUserLeaveHint()	{
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Returns true if the app may change system settings such as the ringtone.
   */
  private boolean canWriteSettings() {
    boolean granted = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      granted = Settings.System.canWrite(this);
    }
    return granted;
  }

  /**
   * Builds "title (artist, album, year)" using only the non-empty parts, then appends the uri for
   * shareable items. Example: title "Song", artist "Art", no album, year "1999" gives "Song (Art,
   * 1999)". Without a title only the uri is used. The result is always wrapped in the "listening
   * to" string.
   */
  private String describeItem(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean showArtist = artist != null && artist.length() > 0;
        boolean showAlbum = album != null && album.length() > 0;
        boolean showYear = year != null && year.length() > 0;
        if (showArtist || showAlbum || showYear) {
          title += " (";
          if (showArtist) {
            title += artist;
            if (showAlbum) {
              title += ", " + album;
            }
            if (showYear) {
              title += ", " + year;
            }
          }
          else if (showAlbum) {
            title += album;
            if (showYear) {
              title += ", " + year;
            }
          }
          else if (showYear) {
            title += year;
          }
          title += ")";
        }
        if (item.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        text = title;
      } else {
        String link = item.uri;
        if (link != null && link.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Evaluates to "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * Shared preference file for shuffle and repeat modes; not the same as
   * Activity.getPreferences(int), which refreshList and savePlaylistState use for the list
   * position.
   */
  private SharedPreferences getPreferences() {
    return getSharedPreferences("com.cyvetra.mlringtoneoffilelengkap.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF when nothing is stored; valueOf throws if the
   * stored name is not a constant. The playlist or service are asked only when no preferences
   * object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPreferences();
    Playlist.RepeatMode mode;
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString(AUDIO_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPreferences();
    Playlist.ShuffleMode mode;
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * True when the uri is non-null and differs from lastBadHtml; onPrepareDialog uses it to decide
   * whether to query a live stream.
   */
  private boolean hasNewStatus(String uri)	{
    return uri != null ? !uri.equals(lastBadHtml) : false;
  }

  /**
   * Returns true unless the device is known to have no telephony.
   */
  private boolean isCellPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager also counts as a phone; only PHONE_TYPE_NONE returns false.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * True only when the service is bound and holds a playlist that isSamePlaylist matches against
   * this screen's list.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Builds the pending intent a finished download uses to start playback: a PLAY request for the
   * given index, tagged with this playlist's id and manager prefix, plus a nested pending intent
   * that reloads PLAYLIST_FILE so the service can restore the list.
   */
  private PendingIntent makePlayPendingIntent(int requestCode, Playlist sourcePlaylist, int position, String title) {
    Intent playIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.audio.action.PLAY", null,
        this, AudioService.class);
    playIntent.putExtra(EXTRA_TRACK_INDEX, position);
    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
    if (sourcePlaylist != null) {
      playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_ID", sourcePlaylist.id);
    }
    playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_MANAGER_PREFIX",
        Audio358622_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TITLE", title);
    }
    Intent loadIntent = Audio358622_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
    return PendingIntent.getService(this, requestCode, playIntent, 0);
  }

  /**
   * Selects the track, then asks the service to play it when the adapter has a row at that index.
   * If the binding has been lost, it binds again with the same intent and returns;
   * onServiceConnected then sets up the seek bar.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, index);
      startService(intent);
      // Clearing the cached title view makes setupSeekBar refresh the title from the service.
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      setupSeekBar();
    }
  }

  /**
   * Installs the playlist in the adapter (creating it on first use), restores the saved scroll
   * position, then starts an autoplay track or a pending first track if the service is free.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio358622));
    }
    else {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // By precedence: "service stopped, or (paused on another list)". Example: paused on this
        // same list keeps the pause; paused on a different list starts the requested track.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // Without a pending play, pendingPlay stays as it is and the method ends here.
        if (!pendingPlay) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      pendingPlay = false;
    }
  }

  /**
   * Stores the request so it can be resumed, then asks for confirmation; OK opens the system
   * write-settings screen for this package, whose result comes back to onActivityResult, while
   * cancel or Cancel drops the request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.cyvetra.mlringtoneoffilelengkap"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Setting a sound also needs the storage permission. When it is missing, a rationale dialog or
   * the system request runs with the same request code, so onRequestPermissionsResult can finish
   * the job; when it is held, the sound is set at once and the pending request cleared.
   */
  private void saveAsSoundWithPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio358622.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    switch (requestCode) {
      case REQUEST_RINGTONE:
        setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_NOTIFICATION:
        setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_ALARM:
        setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible) and the playlist's playback
   * state and current index in the activity's own preferences.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString(PLAYLIST_STATE, playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track
   * selected when the service already plays the same list.
   */
  private static void syncServicePlaylist(Audio358622 activity, Playlist newPlaylist) {
    if (activity.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When the service's list is not this screen's current one but has the same identity as
        // the new list, the new list's current index is recovered from the service: first its own
        // index, and if that no longer points at the playing item, the playing item's position in
        // the new list, found by item and then by uri.
        if (!servicePlaylist.matches(activity.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
              activity.audioService.getCurrentItem())) {
            AudioItem currentItem = activity.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // list.
        newPlaylist.playbackState = activity.audioService.getPlaybackState();
      }
      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.errorCount = 0;
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Sends a track to SetRingtoneService with its folder and type. Each refusal gets its own toast:
   * no mounted storage, no playlist, invalid index, live stream, or a ringtone request on a device
   * without telephony.
   */
  private void setItemAsSound(int trackIndex, int ringtoneType) {
    String cardState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(cardState)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ?
            playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (isCellPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
          else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Applies the repeat mode to the service and local playlist, updates the icon and saves the
   * choice; menu callers pass null to skip the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(AUDIO_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Updates the shuffle mode on both playlists. The service's list is reshuffled only when
   * isSameList says it is not the local list (or there is no local list), so a list they share is
   * shuffled once.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null && !servicePlaylist.isSameList(playlist)) {
          servicePlaylist.shuffle();
        }
        else if (playlist == null) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Looks the total time label up once and caches it.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * statusText keeps the text even when the view is missing, so it can be saved and restored.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * The bar is enabled only while the service plays this playlist. Its maximum is the track
   * duration, a position of -1 shows as 0:00, and while playing the progress runnable repeats
   * every 1000 ms. Drags seek the player only when the touch came from the user and this list is
   * playing.
   */
  private void setupSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String positionText;
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else {
            seekBar.setProgress(0);
            positionText = TIME_ZERO_TEXT;
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : TIME_ZERO_TEXT);
          if (audioService.isPlaying()) {
            // Starts the polling chain; progressRunnable posts itself again only while the service
            // keeps playing.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
    }
  }

  /**
   * Both buttons share one listener; the which argument tells them apart.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Clears the lookup state at once, then builds the dialog text on the UI thread. With real
   * stream data the title gets the current song after a blank line, e.g. "Radio" and "Tune" give
   * "Radio", two line breaks, "Tune", and a block of status lines is added; otherwise only the
   * item title is used.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata loadResult) {
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);
          // Compared by reference with the shared empty result, which callers pass to mean "no
          // stream data".
          if (loadResult != null && loadResult != StreamMetadata.empty()) {
            String lineDelimiter = System.getProperty("line.separator");
            trackInfoTitle = loadResult.getSongTitle().length() > 0 ?
                item.title + lineDelimiter + lineDelimiter +
                    loadResult.getSongTitle() : item.title;
            trackInfoShoutcast =
                getString(loadResult.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineDelimiter +
                    getString(R.string.metadata_current_listeners,
                        loadResult.currentListeners, loadResult.uniqueListeners) + lineDelimiter +
                    getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineDelimiter +
                    getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineDelimiter +
                    getString(R.string.metadata_bitrate, loadResult.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewStatus(item.uri);
        }
      });
    }
  }

  /**
   * One toast object is reused, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private void showToast(String text)	{
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * The spinner needs the refresh menu item; if the menu is not created yet, progressWhenReady
   * records the request and onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      pending = false;
    }
    else {
      pending = true;
    }
    progressWhenReady = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    progressWhenReady = false;
  }

  /**
   * With -1, the icon color becomes the toolbar theme's primary color, and stays unchanged when no
   * theme attribute resolves. The secondary color derived from it tints shuffle and repeat in
   * their inactive look.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeResId));
        iconColor = color;
      }
    }
    else {
      iconColor = color;
    }
    disabledIconColor = iconColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      disabledIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeResId), iconColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(iconColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(iconColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(iconColor);
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only while playing and only when the service plays this list;
    // otherwise the play button shows.
    boolean playing = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * ONE_TRACK and ALL_TRACKS get the active tint, with different icons; OFF and any other mode use
   * the plain repeat icon with the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * SHUFFLE only changes the tint and keeps the current image; the other modes reset the icon and
   * use the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Shows the item's own title and description once the file's tags are read (or could not be).
   * Live items use their own callback.
   */
  private class LoadResultHandler implements MetadataTaskCallback {
    AudioItem item;

    LoadResultHandler(AudioItem item) {
      this.item = item;
    }

    @Override
    public void onMetadataLoaded(MediaMetadata result) {
      // The tag result is not passed on: empty stream data makes showTrackInfo use only the item's
      // title and description and leave artist, album and year blank.
      showTrackInfo(item, StreamMetadata.empty());
    }
  }

  // Brings the cache states of the playlist's items in line with the stored files and the player.
  final class CacheSyncTask extends AsyncTask {

    /**
     * Activity whose playlist and services the task reads; doInBackground dereferences it
     * directly.
     */
    Audio358622 owner;

    @Override
    protected final Object doInBackground(Object[] objects) {
      Playlist currentPlaylist = owner.playlist;
      boolean changes = false;
      if (currentPlaylist != null && owner.audioCacheService != null) {
        CacheItem cacheItem;
        // With keepFiles false, every file check below fails, so flagged entries lose their flag
        // and downloaded entries are reset to NONE.
        boolean keepFiles = CacheSettings.isKeepingFiles();
        boolean autoDownload = CacheSettings.isAutoDownload();
        if (owner.audioService != null) {
          boolean playlistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When another list is playing, items are compared with AudioItem.empty().
          AudioItem playingItem = playlistPlaying ?
              owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          // The size is taken once, and the loop stops as soon as the task is cancelled.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isPlayingTrack = item.isSameAs(playingItem);
              if (owner.audioCacheService.containsEntry(uri)) {
                cacheItem = owner.audioCacheService.getItem(uri);
                // A flagged entry keeps its flag only while its file exists; a DOWNLOADED entry
                // becomes flagged when its file exists, otherwise its state drops to NONE.
                if (cacheItem.flagged) {
                  boolean fileExists = keepFiles && owner.audioCacheService != null &&
                      cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                      new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                  if (!fileExists) {
                    owner.audioCacheService.setFlag(uri, false);
                    changes = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = keepFiles && owner.audioCacheService != null &&
                      cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                      new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                  if (fileExists) {
                    owner.audioCacheService.setFlag(uri, true);
                  }
                  else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changes = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading when auto-download is on; live and
                // non-downloadable items stay queued.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    owner.audioCacheService.download(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
                  if (!playlistPlaying || !isPlayingTrack) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changes = true;
                  }
                }
              }
              // The track now playing is marked STREAMING or PLAYING by how the service plays it,
              // or PAUSED, so the rows show its state.
              if (playlistPlaying && isPlayingTrack) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changes = true;
                }
                else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changes = true;
                }
              }
            }
          }
        }
        else {
          // Without the audio service only the file checks run; entries needing no change skip the
          // change flag through continue.
          int size = owner.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.audioCacheService.containsEntry(uri)) {
                cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.flagged) {
                  boolean fileExists = keepFiles && owner.audioCacheService != null &&
                      cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                      new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                  if (fileExists) {
                    continue;
                  }
                  owner.audioCacheService.setFlag(uri, false);
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = keepFiles && owner.audioCacheService != null &&
                      cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                      new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                  if (fileExists) {
                    owner.audioCacheService.setFlag(uri, true);
                  }
                  else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;
                }
                changes = true;
              }
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService cacheService = owner.audioCacheService;
      }
      // The Boolean tells onPostExecute whether rows need redrawing.
      return changes ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changes = (Boolean) result;
      if (!isCancelled()) {
        if (changes && owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  private class AudioCacheServiceConnection implements ServiceConnection {

    AudioCacheServiceConnection() {
    }

    /**
     * Takes the service from the binder's reference, then selects its cache file and preloads this
     * playlist's cache file.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
      audioCacheService.preloadFile("Audio358622_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheLoader = null;
    }
  }

  private class AudioServiceConnection implements ServiceConnection {

    AudioServiceConnection() {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      setupSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (progressBlinker != null) {
          progressBlinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
          TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An autoplay track from the launching intent wins over a pending first-track play; each
        // is used once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingPlay = false;
        }
        else if (pendingPlay) {
          playTrack(0);
          pendingPlay = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  }

  private static boolean defaultEnabled = true;

  /**
   * Static helper used by isParentReachable.
   */
  private static AndromoActivity.SharedActivityHelper sharedActivityHelper = new AndromoActivity.SharedActivityHelper();

  /** Blinks the current time view while playback is paused. */
  private BlinkController progressBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Each tick flips the time label between visible and invisible; the Runnable is run by
        // BlinkController between start() and stop().
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /** Whether the blinking view is shown on the next tick. */
  private boolean blinkVisible = false;

  /** Sets the progress indicator of the SeekBar to the current position of the audio source. */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText(TIME_ZERO_TEXT);
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Created as the activity is constructed, so it is bound to the UI thread; background callbacks
   * post to it.
   */
  private final Handler handler = new Handler();

  /** Reference to the cache service, for getting information about cached items. */
  private AudioCacheService audioCacheService;
  /** Indicates what scroll position the Track Info dialog previously occupied. */
  int trackInfoScrollY;
  /**
   * Track info fields: written by showTrackInfo, shown by onPrepareDialog and carried through
   * onSaveInstanceState.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Last text given to setTrackTitle; saved across recreation and compared with the "no track"
   * string when stopping.
   */
  private String statusText;
  /** Whether the first track should start playing once the playlist is ready. */
  private boolean pendingPlay;

  /** Contains the metadata task. */
  MetadataTask trackInfoTask;
  /** Indicates the audio item being examined for track information. */
  AudioItem gettingTrackItem;
  /**
   * Status bar color received in onToolbarSwatchReady, also used as the control bar background.
   */
  private int toolbarColor;
  /**
   * Refresh menu item, or null before the menu exists or when the refresh action was removed.
   */
  private MenuItem refreshItem;
  /**
   * Set when the spinner was requested before the refresh item existed.
   */
  private boolean progressWhenReady;
  /** Uri for which no new stream status is requested. */
  volatile String lastBadHtml;
  /** Whether the refresh action is shown. */
  private boolean needRefresh;
  /** Set when the activity is being recreated for a configuration change. */
  private boolean retainingConfig;
  /** Indicates that the track info dialog is displayed. */
  boolean showingTrackInfo;
  /** Stores whether the playlist for this activity can be expanded. */
  private boolean playlistExpandable;

  /**
   * -1 until onCreate resolves it.
   */
  int appNameResId = -1;

  // Permission request waiting for a result.
  private int pendingRequestCode = -1;
  /**
   * Track index of the pending sound request, -1 when none; set together with pendingRequestCode.
   */
  private int pendingTrackIndex = -1;

  /**
   * Replaced in onStart with the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // Button states
  // Set in updatePlayPauseButtons
  private ImageButton playButton;
  private ImageButton pauseButton;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  // Reused for all toasts
  private Toast toast = null;

  /**
   * Starting tints, replaced by applyThemeColors.
   */
  private int iconColor = -536870913;
  private int disabledIconColor = -536870913;

  protected LinearLayoutManager layoutManager;

  /**
   * Single connection object, because unbindService must receive the same instance as bindService.
   */
  private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();

  private AudioCacheServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection();

  private LocalBroadcastManager localBroadcastManager;

  /**
   * serviceBound is set by the connection; serviceStarting covers the gap between bindService and
   * onServiceConnected.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean cacheBound;
  private AudioService audioService;

  /**
   * Switches for the context menu entries and the share action; checked both when building and
   * when handling the menus.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;

  /**
   * Display rotation read in onCreate, -1 when no display was returned.
   */
  private int displayRotation = -1;
  private int autoPlayTrack = -1;
  private CacheSyncTask cacheSyncTask;
  /**
   * This screen's playlist; replaced by loaded or expanded playlists and, on connect, by the
   * service's instance of the same list.
   */
  private Playlist playlist;
  private AudioCacheApi cacheLoader;
  protected RecyclerView recyclerView;
  /**
   * Content view of the track info dialog, null until onCreateDialog builds it.
   */
  private View trackInfoView;
}
