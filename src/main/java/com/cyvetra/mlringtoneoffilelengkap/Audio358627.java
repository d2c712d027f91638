/*
 * Shows one playlist of audio tracks in a list with a player bar, while playback itself runs in a
 * bound AudioService. The playlist is built directly from resource arrays, or, when those arrays
 * make it expandable, loaded or expanded by Audio358627_PlaylistManager, whose replies arrive as
 * local broadcasts. The service connection, AudioServiceReceiver and a one-second progress updater
 * keep the buttons, seek bar and title in step, and isPlaybackActive limits most of this to times
 * when the player is on this activity's list. A track's context menu can set it as a ringtone,
 * notification or alarm sound through a write-settings check, a storage permission and
 * SetRingtoneService, with pendingRequestCode and pendingPermissionTarget carrying the request
 * between steps. Track info goes through a progress dialog that starts a metadata task and an info
 * dialog filled from fields that are saved and restored across recreation.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.Manifest;
import android.app.Dialog;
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
import android.os.Build;
import android.os.Bundle;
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

import java.io.IOException;

/**
 * Implements three listener interfaces, so the control buttons enter through onClick and the
 * adapter's rows enter through onItemClick and onCreateContextMenu. The only other entry points
 * are the options menu and the broadcast receivers.
 */
public class Audio358627 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextListener {

    // request permission codes
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * This code goes to startActivityForResult for the system write-settings screen and returns
     * through onActivityResult. The codes 1 to 3 above travel through requestPermissions and
     * return through onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids are passed to showDialog and removeDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog runs for it on every show: for this id it starts the lookup, and for
     * DIALOG_TRACK_INFO it fills the view from the trackInfo fields.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // helper class to check parent activities
    private static AndromoActivity.SharedActivityHelper sharedHelper =
            new AndromoActivity.SharedActivityHelper();
    private static boolean initialized = true;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppColors, and the share paths use it
     * to name the app when there is no track text.
     */
    int appNameResId = -1;

    // recyclerview, layoutmanager, and adapter
    protected RecyclerView recyclerView;
    /**
     * onPause and the refresh menu item save the first fully visible row index through it, and
     * refreshTrackList scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // menu items
    private MenuItem refreshItem;

    // context menu features
    private boolean ringtoneAllowed = true;
    /**
     * Each ...Allowed flag controls both whether onCreateContextMenu adds its item and whether
     * onContextItemSelected acts on it. shareMenuVisible decides whether the share item stays in
     * the options menu.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    // audio playback
    private boolean serviceBound = false; // service has been bound
    /**
     * onStart binds only when both flags are false, so a bind in flight is not repeated. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBinding = false; // bind requested, but not bound to service yet
    private int rotation = -1; // rotation code
    /**
     * applyToolbarColors replaces both colors. updateShuffleIcon and updateRepeatIcon then choose
     * between them by mode.
     */
    private int activeIconColor = 0xdfffffff; // color of active media control icons
    private int inactiveIconColor = 0xdfffffff; // color of inactive media control icons

    // save/restore state
    private boolean resumed = false;

    // save/restore playlist
    private boolean playlistExpandable;
    /**
     * When this is true and no auto-play index is set, whichever of refreshTrackList or
     * onServiceConnected first has both a playlist and the service starts track 0 and clears the
     * flag.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists and
     * carried across recreation as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu shows the spinner once the item is found, and hideRefreshAction clears
     * the flag.
     */
    private boolean progressPending;

    /**
     * The activity's own list. onServiceConnected can replace it with the very object the player
     * holds, so that index changes made by the player show up in the rows.
     */
    private Playlist playlist;
    /**
     * The index from the AutoPlayTrack intent extra, or -1 for none. It is played at most once, by
     * refreshTrackList or onServiceConnected, whichever first has both list and service, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The blinker flips this on each tick to choose the time label's next visibility.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     * showTrackInfo and the dialog-preparation fallbacks use it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();

    // controls
    private SeekBar seekBar;
    /**
     * The view fields below are looked up lazily on first use. onStop clears only titleView and
     * seekBar, so those two are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text passed to setTrackTitleText. It is saved as StatusText, restored in onCreate,
     * and compared with the no_track string when the player stops.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast is reused, so a new message replaces the text of one still on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    // request actions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this holds the track index of a ringtone request while it
     * crosses the confirm dialog, the permission prompt or the settings screen. -1 in both means
     * nothing is pending, and every ending path resets both.
     */
    private int pendingPermissionTarget = -1;

    // track info
    private View trackInfoView;
    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected and onStop leave it set,
     * and only onDestroy clears it, so most callers check only for null.
     */
    private AudioService audioService;
    /**
     * Each receiver is non-null exactly between its registration in onStart and its unregistration
     * in onStop, which is how those methods avoid registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered here, so they get only broadcasts sent through the local
     * broadcast manager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set just before showDialog(DIALOG_TRACK_INFO) and cleared by that dialog's OK and cancel
     * listeners. onPrepareDialog fills the view only while it is true, and onCreate restores it
     * from ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info lookup is running, or null. onPrepareDialog for the progress dialog
     * reads it, and onSaveInstanceState saves it as GettingTrackInfo when set.
     */
    AudioItem pendingItem;
    /**
     * Kept so that cancelling the progress dialog, or onDestroy, can call cancel(true) on the
     * running lookup. showTrackInfo and endTrackInfoLookup clear it when results arrive.
     */
    MetadataTask metadataTask;
    /**
     * Written by the stream listener's onError. volatile makes a write from any thread visible to
     * the next read. A live item whose uri equals this value skips the network lookup in
     * onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * Filled by showTrackInfo or the file metadata callbacks and read by onPrepareDialog. A null
     * or empty field hides its heading, divider and text. All six are saved and restored with the
     * instance state.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Read from the dialog's scroll view in onSaveInstanceState, restored in onCreate, and applied
     * in a post after the description is set. Fresh info resets it to 0.
     */
    int trackInfoScrollY;

    // toolbar color
    private int toolbarColor;

    /**
     * Asks the manager service to load the cached playlist file, passing maxAgeMillis as its age
     * limit. The answer arrives later in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.action.LOAD",
            null,
            this,
            Audio358627_PlaylistManager.class);

        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME",
                "Audio358627_playlist.json");
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Finishes a stream lookup. The lookup state is cleared at once, and the dialog text is built
     * in a Runnable on the handler. The title gains the song title when there is one, and a
     * non-empty status adds an online line, listener counts and bitrate as the shoutcast section.
     */
    private void showTrackInfo(
            final AudioItem item, final StreamMetadata metadata)
    {
        // Both are cleared before posting, so a state save that runs before the Runnable already
        // treats the lookup as over and does not store pendingItem.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // The work is posted rather than run inline, so the dialogs and fields change on the
            // handler's thread whichever thread delivered the metadata.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    String shoutcast = "";
                    String title;

                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never on screen together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference with what StreamMetadata.empty() returns. That is the
                    // value onPrepareDialog passes for a uri already in lastBadHtml, and it leaves
                    // only the item title and no shoutcast text.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // The platform line separator builds both the blank line under the title
                        // and the breaks between status lines.
                        String line = System.getProperty("line.separator");
                        String statusString;

                        // Example: item title "Radio" and song title "Song" give "Radio", two
                        // separators, then "Song", so the song sits one blank line below the item
                        // title. An empty song title leaves the item title alone.
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + line + line + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Any nonzero online value counts as online.
                        statusString =
                            getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                line;
                        int currentListeners = metadata.currentListeners,
                            peakListeners = metadata.peakListeners,
                            maxListeners = metadata.maxListeners,
                            bitRate = metadata.bitrate;

                        // Gives five lines: online or offline, current listeners with the unique
                        // count, peak, maximum and bitrate. Each number fills its own format
                        // string. Without status, shoutcast stays empty and onPrepareDialog hides
                        // that section.
                        shoutcast =
                            statusString +
                            getString(R.string.metadata_current_listeners,
                                    currentListeners,
                                    metadata.uniqueListeners) +
                            line +
                            getString(R.string.metadata_peak_listeners, peakListeners) +
                            line +
                            getString(R.string.metadata_max_listeners, maxListeners) +
                            line +
                            getString(R.string.metadata_bitrate, bitRate);
                    } else {
                        title = item.title;
                    }

                    // Artist, album and year are always blanked on this path, so streams show only
                    // title, shoutcast and the item's own description.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showingTrackInfo is set first because onPrepareDialog, which runs inside
                    // showDialog, fills the view only when it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                } // end run method
            });
        }
    }

    /**
     * TrackInfoListener's step: the stream's status has arrived and is shown.
     */
    static void showTrackInfo(Audio358627 screen, AudioItem item, StreamMetadata metadata)
    {
        screen.showTrackInfo(item, metadata);
    }

    /**
     * The lookup is over, so onSaveInstanceState no longer records it.
     */
    static void endTrackInfoLookup(Audio358627 screen)
    {
        screen.metadataTask = null;
    }

    /**
     * Freshly filled info fields are shown from the top of the dialog.
     */
    static void resetTrackInfoScroll(Audio358627 screen)
    {
        screen.trackInfoScrollY = 0;
    }

    /**
     * No item is pending any more once its info is shown.
     */
    static void clearPendingItem(Audio358627 screen)
    {
        screen.pendingItem = null;
    }

    /**
     * Builds share text for one item: the title, then album, artist and year in brackets joined by
     * ", " with empty parts skipped, then the uri after a space when the item is shareable. An
     * item without a title gives just its uri. Example: title "A", artist "B", year "Y", no album
     * gives "A (B, Y)".
     */
    private String nowPlayingText(AudioItem item)
    {
        StringBuilder sb = new StringBuilder();
        String nowPlayingText = "";

        if (item != null)
        {
            // A missing or empty title skips the bracket part and the shareable check entirely.
            // Only the uri branch below can then fill the text.
            if (item.title != null && item.title.length() > 0)
            {
                nowPlayingText = item.title;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (item.album != null && item.album.length() > 0)
                {
                    hasAlbum = true;
                }
                if (item.artist != null && item.artist.length() > 0)
                {
                    hasArtist = true;
                }
                if (item.year != null && item.year.length() > 0)
                {
                    hasYear = true;
                }

                // The brackets are added only when at least one of album, artist or year is
                // present, so a title alone gives "A" and never "A ()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    sb.append(nowPlayingText);
                    sb.append(" (");

                    if (hasAlbum)
                    {
                        sb.append(item.album);
                        if (hasArtist)
                        {
                            sb.append(", ");
                            sb.append(item.artist);
                            if (hasYear)
                            {
                                sb.append(", ");
                                sb.append(item.year);
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                sb.append(", ");
                                sb.append(item.year);
                            }
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            sb.append(item.artist);
                            if (hasYear)
                            {
                                sb.append(", ");
                                sb.append(item.year);
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                sb.append(item.year);
                            }
                        }
                    }
                    sb.append(")");
                    nowPlayingText = sb.toString();
                }

                // Example: title "A", no extras, shareable, uri "u" gives "A u". The space is
                // added only when text already exists.
                if (item.isShareable())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += ' ';
                    }

                    nowPlayingText += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Always wraps the text in listening_to, also for a null item or empty text, so the result
        // is the format string with an empty value rather than an empty string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Applies a shuffle mode to both the local list and the player's list, redraws the icon,
     * stores the mode under PLAYLIST_MODE and shows the toast when one is given. SHUFFLE
     * reshuffles at once. SEQUENTIAL only changes the mode field and leaves the current order to
     * Playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist currentPlaylist = null;

        // update the local playlist, if it is available
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // update the player's playlist
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        // The player's list is touched only when the service is bound and holds a list. Otherwise
        // only the local list and the stored setting change.
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;

                // The player's list is reshuffled only when there is no local list, or when it is
                // not isSameList with the local one. When it is isSameList, only the local shuffle
                // above runs.
                if (playlist != null)
                {
                    if (!currentPlaylist.isSameList(playlist))
                    {
                        shuffle = true;
                    }
                    else
                    {
                        shuffle = false;
                    }
                }

                if (shuffle)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // save the setting
        SharedPreferences settings = getPrefs();
        // The stored mode is what getShuffleMode reads first, so the icons, menus and later
        // playlists all follow it rather than the list fields.
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a repeat mode to the player through setRepeatMode and to the local list's field,
     * redraws the icon, stores the mode under REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // update the player
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // update the playlist
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // save the setting
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL restores the plain drawable with the inactive tint. SHUFFLE keeps the drawable
     * and uses the active tint. Any other value restores the drawable, tints it inactive and
     * returns before the shared tint below.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;

            // change the icon depending on shuffle state
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint, and ONE_TRACK uses the repeat-one
     * drawable with the active tint. ALL_TRACKS ends with the active tint applied by the shared
     * call below. Unknown values return early with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;

            // change the icon depending on repeat state
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons go to confirmListener, which tells them apart by its which argument. A back
     * press or an outside touch goes to cancelListener instead. Every caller uses these paths to
     * clear or continue the pending request.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener confirmListener,
                                    DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                // An empty grantResults array, which is what a cancelled prompt delivers, counts
                // as denied. The action then simply does not run.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The reset runs after every result, including codes passed on to the superclass, and
        // after the action has read pendingPermissionTarget.
        pendingRequestCode = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * The view is looked up only while the cache is null. onStop does not clear this cache, so the
     * view found first is kept for the activity's lifetime.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row, and when a list exists its playback state name and
     * current index. These go to the activity's own getPreferences file, not the shared getPrefs
     * file that holds the modes.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as an empty or not yet laid out list, so 0 is
            // stored and refreshTrackList scrolls to the top.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is found again on every call. It stays disabled unless the player is on this
     * list. With a track, the maximum is the duration and progress and labels follow the current
     * position. A change listener is attached on each call.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Enabled only while the player is on this activity's list.
            if (audioService == null || !isPlaybackActive())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);

                // Without a track the bar is enabled but reset to 0, and the time labels keep
                // their last text.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when the cached view is null, which is after
                    // playTrackAt or onStop cleared it. Ordinary refreshes therefore do not
                    // overwrite a title set by broadcasts.
                    if (titleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means unknown and shows as 0:00.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater is queued for one second later. It then
                    // reposts itself as long as playback continues.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags are handled. The label follows the thumb even when the
                        // player is on another list, but seekTo is sent only while playback is
                        // active here.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaybackActive())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // do nothing
                    }
                }); // end listener class

                // Play and pause visibility is updated only in this branch. When the bar is
                // disabled the buttons keep their current state.
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * -1 means no swatch color. The active color then comes from the toolbar theme's primary color
     * when that attribute resolves, and otherwise keeps its earlier value. The inactive color is
     * the theme's secondary color derived from the active one, or equals the active color when
     * there is no toolbar theme.
     */
    private void applyToolbarColors(int toolbarPrimaryColor)
    {
        if (toolbarPrimaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarPrimaryColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.wrapTheme(this, toolbarTheme));
                activeIconColor = toolbarPrimaryColor;
            }
        }
        else
        {
            activeIconColor = toolbarPrimaryColor;
        }

        // Starts equal to the active color, so without a toolbar theme both states use the same
        // tint and only the drawables tell them apart.
        inactiveIconColor = activeIconColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(
            this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveIconColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.wrapTheme(this, toolbarTheme), activeIconColor);
        }

        // Play, pause, previous, next and both time labels take the active color. Shuffle and
        // repeat take the inactive color here, and the icon update methods retint them by mode.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeIconColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeIconColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    /**
     * Returns true unless the TelephonyManager reports PHONE_TYPE_NONE. A missing TelephonyManager
     * also yields true, so the ringtone item stays offered in that case.
     */
    private boolean hasPhoneService()
    {
        boolean phoneServicePresent = true; // assume for safety

        TelephonyManager telManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
        {
            // a phone type of 0 indicates no phone service available
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                phoneServicePresent = false;
            }
        }

        return phoneServicePresent;
    }

    /**
     * Hands newPlaylist to the player while keeping its place. The player's index is used when it
     * points at the playing item, and otherwise that item is looked up in the new list. The new
     * list also takes the player's playback state. Both service and list must be non-null or
     * nothing happens.
     */
    private void adoptPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            // A player with no list skips the index and state sync and simply receives the new
            // list below.
            if (currentPlaylist != null)
            {
                Playlist.checkState();

                // When the player's list matches the local one, the index search is skipped and
                // only the playback state is copied before the handover.
                if (!currentPlaylist.matches(playlist))
                {
                    // A player on some other playlist is left untouched and does not receive the
                    // new list.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int playIndex = currentPlaylist.getCurrentIndex();

                    // Example: the player's index is 2 but item 2 is not the playing item. The
                    // playing item is then searched in the new list, first by item and then by its
                    // uri, and a miss leaves -1.
                    if (playIndex == -1 ||
                        !AudioItem.isSameTrack(currentPlaylist.getItem(playIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            playIndex = newPlaylist.indexOf(currentItem);
                            if (playIndex == -1)
                            {
                                playIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            playIndex = -1;
                        }
                    }

                    // An invalid index, such as -1 from a failed search, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(playIndex))
                    {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // sync the playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // set the player to use the new playlist
            audioService.setPlaylist(newPlaylist);
            // The new list starts with no recorded playback errors.
            audioService.errorCount = 0;
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, so while preferences are available the
     * fallback chain below never runs. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // check the saved setting
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String modeName = settings.getString("PLAYLIST_MODE",
                                                 Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // if no saved setting, return our local setting
        if (shuffleMode == null)
        {
            // The chain prefers the local list, then the player, then SEQUENTIAL. It is used only
            // when getPrefs returns null.
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with REPEAT_MODE and a default of OFF. An unknown stored name
     * also throws from valueOf.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // check the saved setting
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String modeName = settings.getString("REPEAT_MODE",
                                                 Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // if no saved setting, return our local setting
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save the result.
     * A playlist carrying folder, modes and id is placed in the manager's static slot first. The
     * reply comes as PLAYLIST_EXPANDED or ERROR, and both hide the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio358627_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio358627/playlist_820885_711648_358627";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The built list travels to the service through setLoadedPlaylist rather than in the
        // intent, so it is set before startService is called.
        Audio358627_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358627_track_files);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358627_track_titles);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358627_track_descriptions);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358627_track_types);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME",
                "Audio358627_playlist.json");
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The spinner starts right after the request. If the menu is not built yet,
        // showRefreshAction marks it pending instead.
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. With both a list and the service, it may also start a track. Without a
     * recycler view it does nothing at all.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio358627));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePlaybackPosition in the same getPreferences file, so the list
        // reopens at the row that was first fully visible.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            boolean playerOnThisList;

            // The auto-play index is consumed here whether or not it plays. Example: with index 3
            // and the player paused on this same list, nothing starts, yet autoPlayTrack becomes
            // -1.
            if (autoPlayTrack >= 0)
            {
                // A stopped player, or one paused on another list, gives way. A player that is
                // playing, or paused on this list, is never interrupted.
                playerOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playerOnThisList))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh, the method returns before clearing anything, so
                // refreshPending keeps its value.
                if (!refreshPending)
                {
                    return;
                }

                playerOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playerOnThisList))
                {
                    playTrackAt(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased with "_event" appended.
     */
    private static String getEventPrefix()
    {
        String prefix = "Audio";

        prefix = prefix.toLowerCase();

        return prefix + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * False for a null uri or for the uri last recorded in lastBadHtml. onPrepareDialog uses this
     * to skip a network lookup already known to fail.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A named private preferences file, so the shuffle and repeat settings are shared with any
     * code that opens the same name, unlike the activity-only file in savePlaybackPosition.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.cyvetra.mlringtoneoffilelengkap.AudioActivity", MODE_PRIVATE);
    }

    private ImageButton.OnClickListener m_playEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Without a bound service the tap does nothing. The list is handed to the player, and
            // its error count reset, before the play action starts.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio358627.this, audioService.getClass());

                // The list's current index is sent. Without a list, 0 is sent.
                int currentTrack = 0;
                if (playlist != null)
                {
                    currentTrack = playlist.getCurrentIndex();
                }

                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
    };

    /**
     * Sends only the pause action. Play and pause visibility changes later, when the state
     * broadcast arrives.
     */
    private ImageButton.OnClickListener m_pauseEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(
                    audioService.getPauseAction(), null, Audio358627.this, audioService.getClass());

                startService(pauseIntent);
            }
        }
    };

    /**
     * Reached through onClick for a stop view id, and through the same stop action as the stop
     * menu item.
     */
    private ImageButton.OnClickListener m_stopEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                    audioService.getStopAction(), null, Audio358627.this, audioService.getClass());
                startService(intent);
            }
        }
    };

    private ImageButton.OnClickListener m_prevEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // While the player is on this list, the service moves to the previous track. Otherwise
            // only the local list's index moves and the rows are redrawn, and nothing starts
            // playing.
            if (isPlaybackActive())
            {
                Intent intent = new Intent(
                    audioService.getPrevAction(), null, Audio358627.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // when the player is not active, we do our own handling of next/prev
                if (playlist != null)
                {
                    playlist.previous();

                    // recyclerView is assumed set here because onCreate assigns it before any
                    // button can be clicked.
                    RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                    if (genericAdapter != null)
                    {
                        genericAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio358627.this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Mirrors the previous button, using advance with the MANUAL reason when the player is not on
     * this list.
     */
    private ImageButton.OnClickListener m_nextEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (isPlaybackActive())
            {
                Intent intent = new Intent(
                    audioService.getNextAction(), null, Audio358627.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // when the player is not active, we do our own handling of next/prev
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                    if (genericAdapter != null)
                    {
                        genericAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                        Audio358627.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
    };

    private ImageButton.OnClickListener m_shuffleEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    };

    /**
     * Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, and a toast names the
     * new mode.
     */
    private ImageButton.OnClickListener m_repeatEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    };

    /**
     * Refreshes position and label from the player and reposts itself every 1000 ms while playing.
     * It stops on its own once playback stops, the service is gone or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        // A progress of -1 is clamped by the SeekBar to 0.
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, so the saved state and the stop-state
     * checks always see the last text requested.
     */
    private void setTrackTitleText(String trackTitle)
    {
        statusText = trackTitle;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Also clears progressPending, so a later onCreateOptionsMenu does not restart a spinner whose
     * work has already finished.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    /**
     * Before the menu exists, the request is only recorded. onCreateOptionsMenu calls this again
     * once refreshItem is found.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            // not available yet - start progress when it is
            progressPending = true;
        }
    }

    /**
     * Moves the list to trackIndex and starts playing it when the adapter has an item there and
     * the service is bound. An index without an item still moves the list but starts nothing.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                // The player receives this list with its error count cleared and auto-play off
                // before the play action, so the service plays from this list.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                    audioService.getPlayAction(), null, Audio358627.this, audioService.getClass());
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null; // force refresh of current track title text

                // The play intent also serves as the bind intent while unbound. Once bound, the
                // seek bar is refreshed at once instead of waiting for onServiceConnected.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Before Android M there is no separate write-settings grant, so it returns true. From M on,
     * the system's canWrite answer is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the request, then explains through a confirm dialog. OK opens the system
     * write-settings screen, and onActivityResult continues with requestStoragePermission.
     * Negative, any other button and cancel all clear the pending pair.
     */
    private void requestWriteSettingsAccess(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingPermissionTarget = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPermissionTarget = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingPermissionTarget = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the settings page for this app rather than
                            // the general list.
                            Uri uri = Uri.parse("package:com.cyvetra.mlringtoneoffilelengkap");
                            intent.setData(uri);
                            startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;
                    } // end switch
                } // end onClick method
            }, // end confirm listener class
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingPermissionTarget = -1;
                } // end onCancel method
            }); // end cancel listener class
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the index is
     * valid with an item, that the item is not a live stream, and, for ringtones only, that a
     * phone exists. Each failed check shows its own toast. It then passes item, list folder and
     * type to SetRingtoneService.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType)
    {
        String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state))
        {
            // get the selected item
            AudioItem item = null;

            if (playlist != null)
            {
                // An invalid index leaves item null and leads to the could-not-get-selected-item
                // toast, not an exception.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // Live streams are refused with a toast that names the requested sound type
                    // through getRingtoneTypeName.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    // ensure there is a phone to receive the ringtone
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(intent);
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                                            getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending pair first, because the rationale dialog requests permission with
     * pendingRequestCode and onRequestPermissionsResult reads pendingPermissionTarget. When
     * already granted, the action runs at once and the pair is cleared. Otherwise it returns with
     * the pair still set.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingPermissionTarget = trackIndex;

        // Any value other than 0 (PERMISSION_GRANTED) means storage access is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog comes first only when the platform says to explain. Otherwise
            // the prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingPermissionTarget = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionTarget = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio358627.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                    break;
                            } // end switch

                        } // end onClick method

                    }, // end confirm listener class
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPermissionTarget = -1;
                        } // end cancel method
                    }); // end cancel listener class
                return;
            }

            // no explanation needed, request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // Returns without clearing the pair, which onRequestPermissionsResult needs and clears
            // afterwards.
            return;
        }

        // permission has been granted - no need to request it
        switch (requestCode)
        {
            // Already granted: the action runs at once and no result callback follows.
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSIONS_REQUEST_SET_ALARM:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Only the already-granted path reaches here, so the pair is cleared once the action has
        // started.
        pendingRequestCode = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Redraws both icons from the stored modes, after a new list or a service connection may have
     * changed the local ones.
     */
    private void refreshIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops blinking and leaves the time label visible. Otherwise a blink could stop with the
     * label hidden.
     */
    private void showStatusLabel()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // service connections
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Bound from onStart and from playTrackAt.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object, so calls go straight to the
            // service in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed before the lists are reconciled, so isPlaybackActive here
            // still compares with the local list as it was.
            updateSeekBar();

            // A paused player restores the blinking label after a rebind or a restart.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinker();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty player list that is the same playlist replaces the local list, so
                // both share one object and the rows show the player's position. A missing or
                // empty player list receives the local list instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // As in refreshTrackList, an auto-play index wins over a pending refresh. Here,
                // though, it plays regardless of the player's state, and both requests are
                // cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Runs even without a local list, so the icons match the stored modes as soon as the
            // service connects.
            refreshIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. The audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the player's local broadcasts: state changes, position, now-playing text and errors.
     * Every broadcast is ignored while the player is on another list, so another activity's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.STATE");
                intent.getIntExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, so the sender must put a
                // PlaybackState name in the STATE extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // Preparing shows the pause button and a zeroed position, and stops any
                    // blinking, before the track can report its time.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        showStatusLabel();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked unless it already shows the no-track message.
                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);

                        showStatusLabel();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing rebuilds the seek bar from the player, which also restarts
                    // progressUpdater.
                    case Playing:
                        updateSeekBar();

                        updatePlayControls(true);
                        showStatusLabel();
                        break;

                    // Paused shows the play button and blinks the time label until the next state
                    // change.
                    case Paused:
                        updatePlayControls(false);
                        startBlinker();
                        break;

                    default:
                        break;
                } // end switch on playback state

                // Each state change redraws the rows so their play indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Runs after every handled or unhandled state, so row highlighting always follows
                // the player.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when missing, so the bar and label go back to
                // the start.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "com.cyvetra.mlringtoneoffilelengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.cyvetra.mlringtoneoffilelengkap.extra.NOW_PLAYING_TEXT");

                // Example: empty text gives the no_track string. Non-empty text while stopped
                // becomes "" unless the title already reads no_track. Otherwise the text is shown
                // as sent.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    // player has no track
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // player has a track - check for no track status
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);
            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. A broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra(
                        "com.cyvetra.mlringtoneoffilelengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        } // end onReceive method

    } // end audio receiver class

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.ERROR".equals(action))
            {

            }
        } // end onReceive method

    } // end ringtone receiver class

    // playlist manager broadcast receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        /**
         * Reacts to the playlist manager's replies. A loaded or expanded list replaces the local
         * one, keeps the stored repeat and shuffle modes, and goes to the player. A failed load
         * starts an expansion. An expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playerTakesNewList;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();

            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Evaluated before the local list is replaced, so it compares the player's list
                // with the old one. It is true when the player has no list or was on this
                // activity's list.
                playerTakesNewList = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // preserve the user settings

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // adopt the newly loaded playlist

                Playlist newPlaylist =
                        Audio358627_PlaylistManager.getLoadedPlaylist();
                // The list is taken from the manager's static slot. A null slot ignores the
                // broadcast.
                if (newPlaylist != null)
                {
                    // The new list takes the stored modes, not the ones it was saved with, so user
                    // settings survive reloads.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist runs first so the player keeps its place. The
                    // playerTakesNewList handover below then resets the error count again.
                    adoptPlaylist(playlist);
                    refreshTrackList();
                    refreshIcons();

                    // cache the updated playlist
                    savePlaylist();

                    // This second setPlaylist uses the flag captured before the swap, so a player
                    // that was already on this list gets the new list even if adoptPlaylist
                    // returned early.
                    if (playerTakesNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Only a fresh load refreshes the seek bar and blinker. An expansion reply
                    // below does not.
                    updateSeekBar();
                    if (audioService != null && isPlaybackActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinker();
                    }
                }
            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // With no usable cache, the list is rebuilt from resources, which also starts the
                // spinner.
                expandPlaylist();
            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same handover as for a loaded list, without the save, which the manager was
                // asked to do itself through SAVE_AFTER_EXPANDING.
                playerTakesNewList = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // preserve the user settings

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // adopt the replacement playlist

                Playlist replacementPlaylist =
                        Audio358627_PlaylistManager.getLoadedPlaylist();
                if (replacementPlaylist != null)
                {
                    playlist = replacementPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    refreshTrackList();
                    refreshIcons();

                    if (playerTakesNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner is hidden even when the slot held no list.
                hideRefreshAction();
            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {

            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // A missing STATUS extra ignores the error. A name that is not a PlaylistStatus
                // constant throws from valueOf.
                String responseCodeName = intent.getStringExtra(
                        "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.STATUS");

                if (responseCodeName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(responseCodeName);

                    switch (status)
                    {
                        // Only an expansion error stops the spinner. Load and save errors change
                        // nothing visible.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        } // end onReceive method

    } // end manager receiver class

    /**
     * Does nothing if the blinker is null. Field initializers run before any lifecycle method, so
     * the blinker is set by the time this is called.
     */
    private void startBlinker()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Each tick flips the time label between visible and invisible. blinkState starts false, so
     * the first tick hides it, and showStatusLabel makes it visible again when blinking stops.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    int visibility = View.INVISIBLE;

                    if (blinkState)
                    {
                        visibility = View.VISIBLE;
                    }

                    currentTimeView.setVisibility(visibility);
                    blinkState = !blinkState;
                }
            }
        }
    );

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio358627_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Unlike updateSeekBar, this reuses the cached bar and looks it up only when the cache is
     * null, and it only zeroes progress and the label.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Places the current list in the manager's static slot, then starts SAVE with the cache file
     * name. The slot is filled before the service starts so the list is there when the request is
     * handled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.action.SAVE",
            null,
            this,
            Audio358627_PlaylistManager.class);
        intent.putExtra(
            "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME",
            "Audio358627_playlist.json");

        Audio358627_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * player is on this list, so playback of another list still shows play here.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        boolean showPause = false;

        if (isPlaying)
        {
            if (isPlaybackActive())
            {
                showPause = true;
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when both service and local list exist and the player's list isSamePlaylist with
     * the local one. Most controls and broadcasts depend on this test.
     */
    private boolean isPlaybackActive()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            // the player's current playlist is the same as the current list
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio358627_activity_title);

        boolean showGetInfoDialog = false;
        // The player bar is a ViewStub inflated here. If inflation yields nothing, the stub is
        // hidden.
        ViewStub controlsPanel = (ViewStub)findViewById(R.id.music_controls);

        if (controlsPanel != null)
        {
            controlsPanel.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated bar keep the id given in its own layout instead of taking
            // the stub's inflated id.
            controlsPanel.setInflatedId(View.NO_ID);
            View inflated = controlsPanel.inflate();
            if (inflated == null)
            {
                controlsPanel.setVisibility(View.GONE);
            }
        }

        // All six buttons share this activity as their listener, and onClick routes them by view
        // id to the per-button listeners.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // set up recyclerview and related items
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppColors.getAppNameResId(this);
        }

        // restore saved state from bundle
        if (savedInstanceState != null)
        {
            // These keys must match onSaveInstanceState exactly, "LastBad7Html" included.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored info dialog, or a restored pending lookup below, forces the playlist load
            // that follows to ignore any cache age.
            showGetInfoDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showGetInfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once so the player bar is not blank before the
            // service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // These three flags restore the refresh menu state, so the menu and spinner match the
            // run before recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when there is no AutoPlayTrack extra. A set index is played later by
            // refreshTrackList or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only an explicit request later can start track 0.
        refreshPending = false;

        // try to load the cached playlist
        if (!Audio358627_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable decides from the track types and files whether the list goes through
            // the manager. onStop and onRestart check the same flag before saving or reloading.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio358627_track_types,
                    R.array.Audio358627_track_files);

            if (playlistExpandable)
            {
                // 86,400,000 ms is 24 × 60 × 60 × 1000, that is 24 hours.
                long maxAgeMillis = 86400000L;

                // Expandable lists keep the refresh item in the options menu.
                refreshNeeded = true;

                // Example: a recreation with the info dialog up passes 0 instead of 86,400,000, so
                // the manager is asked for a cache no older than 0 ms.
                if (showingTrackInfo || showGetInfoDialog)
                {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // build the playlist from the track resources
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio358627/playlist_820885_711648_358627";

                // A list that is not expandable is built directly from the four resource arrays
                // with the stored modes. No manager is involved and no refresh item is shown.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
                        this,
                        R.array.Audio358627_track_files,
                        R.array.Audio358627_track_titles,
                        R.array.Audio358627_track_descriptions,
                        R.array.Audio358627_track_types);

                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();

                // Built and shown synchronously, so this path needs no PlaylistManagerReceiver
                // reply.
                playlist = tracksBuilder.build();
                refreshTrackList();
            }
        }
        else
        {
            // currently loading or expanding a playlist
            if (savedInstanceState == null)
            {
                // Only a first creation computes both flags. After recreation, the values restored
                // from the bundle are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio358627_track_types,
                        R.array.Audio358627_track_files);
            }

            // Restarts the spinner for an expansion still running from before, since its reply
            // will hide it.
            if (Audio358627_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // adView set up
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        if (display != null)
        {
            // Stored only when the window manager returns a default display. Otherwise it stays
            // -1.
            rotation = display.getRotation();
        }

        // Theme colors are used until a toolbar swatch color arrives.
        applyToolbarColors(-1);
    } // end onCreate method

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll row and playback state every time the activity leaves the foreground,
        // so refreshTrackList can scroll back to the row.
        savePlaybackPosition();

        resumed = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart. The action depends on the manager's last
        // recorded status.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio358627_PlaylistManager.readStatus(this);

            // An EXPANDED status starts a fresh expansion, and a SAVED status reloads the cache.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                // 86400*1000 is 86,400,000, which fits in an int before widening to the long
                // parameter. It is the same limit onCreate uses.
                loadPlaylist(86400*1000); // 24 hours
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // The bind uses the START action with PLAYER_TYPE 0. onServiceConnected then
            // reconciles the lists and handles auto-play.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so a repeated
        // onStart without onStop does not register twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter actionFilter = new IntentFilter(
                    "com.cyvetra.mlringtoneoffilelengkap.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService survives onStop, so on a restart the controls can refresh from the old
        // reference before the new connection arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // cache the playlist for the next time the activity runs
        if (playlistExpandable && !Audio358627_PlaylistManager.isSavingOrExpanding(this))
        {
            // Saved only when no save or expansion is already running, so the cache is not written
            // twice at once.
            savePlaylist();
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinds even when the bind is still in flight, then clears both flags so the next
            // onStart binds again.
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // All three receivers are unregistered and nulled here, so nothing updates views while the
        // activity is stopped.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the next onStart.
        titleView = null;
        seekBar = null;

        // Also clears progressPending, so an expansion still running does not bring back the
        // spinner after the menu is rebuilt. The reply from a running expansion can no longer
        // arrive, because the receiver is gone.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled so its callback cannot reach a destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        // The reference is dropped only here. Unbinding happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // GettingTrackInfo is written only while a lookup is pending, so a restored null in
        // onCreate means none was running.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only when the info dialog is showing.
        // Otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All six info fields are saved even when no dialog is showing, so a restored dialog is
        // filled without a new lookup.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three keys restore the refresh menu state in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    } // end onSaveInstanceState method

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // state is restored in onCreate
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        resumed = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background color other than -1 paints the player bar. The icon color goes to
     * applyToolbarColors, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int color)
    {
        if (swatchBackgroundColor != -1)
        {
            // toolbar color has changed - save and apply it

            toolbarColor = swatchBackgroundColor;

            LinearLayout playerBar = (LinearLayout)findViewById(R.id.music_controls);
            if (playerBar != null)
            {
                playerBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(color);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // custom layout
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return Audio358627.sharedHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int returnCode, Intent intent)
    {
        switch (requestCode)
        {
            // returnCode is ignored and canWrite is asked directly, because the settings screen
            // gives no result of its own. A pending request then moves on to the storage
            // permission step.
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // Both parts must be set. A pair cleared by a cancel in the meantime ends the
                    // flow here.
                    if (pendingRequestCode != -1 && pendingPermissionTarget != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingPermissionTarget);
                    }
                }
                else
                {
                    // permission was not granted
                    pendingRequestCode = -1;
                    pendingPermissionTarget = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, returnCode, intent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible)
        {
            int itemId = R.id.share;

            MenuItem shareMenu = menu.findItem(itemId);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        int itemId = R.id.refresh;

        // refreshItem is kept only when the refresh item stays in the menu. Otherwise it is
        // nulled, so showRefreshAction records a pending request instead of touching a removed
        // item.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(itemId);

            // A spinner requested before the menu existed starts now.
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item, the same rule the
                // shuffle button uses.
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem innerItem = subMenu.findItem(menuId);
                if (innerItem != null)
                {
                    innerItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // OFF, and any value not listed, checks the repeat-off item.
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem innerItem = subMenu.findItem(menuId);
                if (innerItem != null)
                {
                    innerItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle item selection
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId)
        {
            // The share text prefers what the player is playing. It is built from listening_to
            // with the now-playing text unless that is no_track, plus the item's uri when
            // shareable. Without a player track it falls back to the local list's current item,
            // and finally to the app name.
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null && currentTrackItem.isShareable())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentTrackItem.uri;
                    }
                }
                else
                {
                    // A list with no current index, -1, skips this step, and the app-name fallback
                    // applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;

            // The stop item sends the player's stop action and counts as handled even without a
            // service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, Audio358627.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // A refresh saves the scroll position first, then rebuilds the list, which also starts
            // the spinner.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items apply the mode but leave handled false, so the superclass also
            // gets the item and its answer is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a list exists. Otherwise the superclass decides.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        // Any item this method did not mark as handled goes to the superclass, and false is
        // returned only when that also declines.
        if (handled == false)
        {
            handled = super.onOptionsItemSelected(item);
            if (!handled)
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index, because onCreateContextMenu adds items with Menu.NONE,
        // which is 0, plus the index.
        int whichTrack = item.getItemId();

        if (whichTrack == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Group ids are Menu.FIRST plus an offset, with Menu.FIRST being 1: 1 is ringtone, 2
        // notification, 3 alarm and 6 track info.
        int menuGroupId = item.getGroupId();

        switch (menuGroupId)
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // The write-settings grant is checked first, and only then the storage
                    // permission. Either path ends in setRingtoneOfType for the same track and
                    // type.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(
                                PERMISSIONS_REQUEST_SET_RINGTONE, whichTrack);
                    }
                    else
                    {
                        requestWriteSettingsAccess(
                                PERMISSIONS_REQUEST_SET_RINGTONE, whichTrack);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(
                                PERMISSIONS_REQUEST_SET_NOTIFICATION, whichTrack);
                    }
                    else
                    {
                        requestWriteSettingsAccess(
                                PERMISSIONS_REQUEST_SET_NOTIFICATION, whichTrack);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(
                                PERMISSIONS_REQUEST_SET_ALARM, whichTrack);
                    }
                    else
                    {
                        requestWriteSettingsAccess(
                                PERMISSIONS_REQUEST_SET_ALARM, whichTrack);
                    }

                    return true;
                }

                break;

            // Group 4 is Menu.FIRST + 3, the share item.
            case 4:
                if (shareAllowed)
                {
                    Intent sendIntent = null;

                    // Share text comes from nowPlayingText for the chosen row. A missing list or
                    // item shows a toast and falls through to return true without sharing.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(whichTrack);

                        if (trackItem != null)
                        {
                            String nowPlayingText = nowPlayingText(trackItem);

                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppColors.getAppName(this, appNameResId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Stores the row's item and shows the progress dialog. Its onPrepareDialog then starts
            // the actual lookup.
            case 6: // track info
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(whichTrack);
                    if (trackItem != null)
                    {
                        trackItem.source.isLive();
                        pendingItem = trackItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs before each showing of a dialog. For the info dialog it only updates views. For the
     * progress dialog it starts the metadata lookup, so each show of that dialog starts one task.
     */
    @Override
    protected void onPrepareDialog(int dialogNumber, Dialog dialog)
    {
        super.onPrepareDialog(dialogNumber, dialog);

        switch (dialogNumber)
        {
            case DIALOG_TRACK_INFO:
                // Without the flag or a created view the dialog keeps its old content.
                // onCreateDialog must have stored trackInfoView first.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        String trackTitle;

                        // A null or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            trackTitle = trackInfoTitle;
                        }
                        else
                        {
                            trackTitle = getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(trackTitle);
                    }

                    // The five sections share one rule: heading, divider line and text are all
                    // visible when the field has text and all gone otherwise. For example, an
                    // empty year hides all three year views.
                    View divider = null;
                    View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingTextView != null)
                        {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingTextView != null)
                            artistHeadingTextView.setVisibility(View.GONE);

                        if (divider != null)
                            divider.setVisibility(View.GONE);

                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    divider = null;
                    View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingTextView != null)
                        {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingTextView != null)
                            albumHeadingTextView.setVisibility(View.GONE);

                        if (divider != null)
                            divider.setVisibility(View.GONE);

                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    divider = null;
                    View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingTextView != null)
                        {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingTextView != null)
                            yearHeadingTextView.setVisibility(View.GONE);

                        if (divider != null)
                            divider.setVisibility(View.GONE);

                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    divider = null;
                    View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingTextView != null)
                        {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingTextView != null)
                            shoutcastHeadingTextView.setVisibility(View.GONE);

                        if (divider != null)
                            divider.setVisibility(View.GONE);

                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    divider = null;
                    View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingTextView != null)
                        {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is restored only inside the description branch and only
                            // in a post, so it runs after layout, when the content height allows
                            // the saved offset.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingTextView != null)
                            descriptionHeadingTextView.setVisibility(View.GONE);

                        if (divider != null)
                            divider.setVisibility(View.GONE);

                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // A null pending item, for example when the dialog is shown without a track
                // chosen, posts the error toast instead.
                final AudioItem infoItem = pendingItem;

                if (infoItem != null)
                {
                    // Live items query the stream's status page, unless the uri already failed in
                    // a way recorded in lastBadHtml. In that case the empty status is shown at
                    // once.
                    if (infoItem.source.isLive())
                    {
                        // it is a stream
                        if (isNewHtml(infoItem.uri))
                        {
                            pendingItem = infoItem;

                            // The listener binds the item, so its result or error can reach this
                            // activity with the right item.
                            StreamMetadataTaskCallback streamListener =
                                    new TrackInfoListener(this, infoItem);

                            StreamMetadataTask task = new StreamMetadataTask(streamListener);
                            metadataTask = task;
                            task.execute(new String[] {infoItem.uri});
                        }
                        else
                        {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                        }
                        break;
                    }

                    // Non-live items read tags from the file itself, through an asset task for
                    // packaged files or a file task for others. Both report to the same callback.
                    pendingItem = infoItem;

                    MetadataTaskCallback fileListener = new TrackInfoCallback(this, infoItem);

                    if (infoItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(fileListener);
                        metadataTask = task;
                        try
                        {
                            String path = infoItem.uri;
                            // The asset path is the list folder, or this playlist's fixed folder
                            // when no list exists, joined to the uri. Example: folder "f" and uri
                            // "a.mp3" give "f/a.mp3". A null or empty folder leaves the uri
                            // unchanged.
                            String folder = playlist != null ? playlist.folder : "Audio358627/playlist_820885_711648_358627";

                            if (folder != null && ! "".equals(folder))
                            {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException ex)
                        {
                            // An asset that cannot be opened clears the lookup state and posts a
                            // TrackInfoFallback for the item instead of running the task.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallback(this, infoItem));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(fileListener);
                        metadataTask = task;
                        task.execute(new String[] {infoItem.uri});
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        } // end switch
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Built once and cached by the activity. trackInfoView is kept so onPrepareDialog and
            // onSaveInstanceState can reach its views. OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            } // end onClick method
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running task and clears the lookup. When no task is running,
                // only the dialog's own cancel takes place and pendingItem is left as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            // cancel the task and clear the pending item
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    } // end onCreateDialog method

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        // Routes by view id to the per-button listener objects. Unknown ids are ignored.
        int id = view.getId();

        if (id == R.id.play)
        {
            m_playEventListener.onClick(view);
        }
        else
        if (id == R.id.pause)
        {
            m_pauseEventListener.onClick(view);
        }
        else
        if (id == R.id.stop)
        {
            m_stopEventListener.onClick(view);
        }
        else
        if (id == R.id.prev)
        {
            m_prevEventListener.onClick(view);
        }
        else
        if (id == R.id.next)
        {
            m_nextEventListener.onClick(view);
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            m_shuffleEventListener.onClick(view);
        }
        else
        if (id == R.id.indicator_repeat)
        {
            m_repeatEventListener.onClick(view);
        }
    }

    @Override
    public final void onItemClick(int which)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (which < 0)
        {
            return;
        }

        // The click plays the row at once, moving the list and, when bound, starting the player.
        playTrackAt(which);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int whichTrack)
    {
        // check if there is a current playlist
        if (playlist == null)
        {
            return;
        }

        // An invalid index gives no items. A valid index with no item gets a generic title but
        // still the sound and share items.
        if (playlist.isValidIndex(whichTrack))
        {
            AudioItem item = playlist.getItem(whichTrack);
            if (item != null)
            {
                // set title for context menu
                menu.setHeaderTitle(item.title);

                // Every item's id is the track index and its group names the action, which is what
                // onContextItemSelected decodes.
                menu.add(Menu.FIRST + 5, Menu.NONE + whichTrack, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only a device with phone service is offered the ringtone item.
            if (ringtoneAllowed && hasPhoneService())
            {
                // The ringtone item also needs phone service, matching setRingtoneOfType, which
                // refuses ringtones without a phone.
                menu.add(Menu.FIRST, Menu.NONE + whichTrack, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(Menu.FIRST + 1, Menu.NONE + whichTrack, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(Menu.FIRST + 2, Menu.NONE + whichTrack, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(Menu.FIRST + 3, Menu.NONE + whichTrack, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
}
