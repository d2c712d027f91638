/*
 * Shows one fixed collection of audio tracks in a RecyclerView and drives a bound AudioService for
 * playback, a cache service for downloads, and SetRingtoneService for making a track the ringtone,
 * notification or alarm sound. The list is built either straight from four resource arrays or,
 * when Playlist.isExpandable says so, through Audio358625_PlaylistManager, which loads, expands
 * and saves a JSON copy and answers with local broadcasts handled by PlaylistManagerReceiver.
 * Playback commands go to the service as intents, and state, position and title changes come back
 * as broadcasts to AudioServiceReceiver. Binding and receiver registration happen in onStart and
 * are undone in onStop, while shuffle and repeat choices live in a named preferences file that
 * every built or loaded list reads.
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
 * The activity itself is the click listener for the player buttons and both adapter callbacks, so
 * refreshTrackList passes this same instance three times to the TrackListAdapter constructor and
 * every tap lands in onClick, onItemClick or onCreateContextMenu below.
 */
public class Audio358625 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextListener {

    // request permission codes
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    /**
     * These three codes, together with the ringtone code above, serve as the storage permission
     * request code, as the value kept in pendingRequestCode while the settings screen is open, and
     * as the key onRequestPermissionsResult and requestStoragePermission switch on to pick the
     * RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen, so
     * onActivityResult can tell that result apart and resume the storage permission step.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog and removeDialog calls; onCreateDialog builds each dialog once
     * and onPrepareDialog refills it every time it is shown.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // helper class to check parent activities
    private static AndromoActivity.SharedActivityHelper sharedHelper =
            new AndromoActivity.SharedActivityHelper();
    private static boolean initialized = true;
    /**
     * A value of -1 means the application name resource has not been looked up yet; onCreate fills
     * it once from AppColors, and the share actions use it for the fallback text.
     */
    int appNameResId = -1;

    // recyclerview, layoutmanager, and adapter
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackPosition can read the first fully visible row and refreshTrackList can
     * scroll back to that row later.
     */
    protected LinearLayoutManager layoutManager;

    // menu items
    private MenuItem refreshItem;

    // context menu features
    private boolean ringtoneAllowed = true;
    /**
     * Each flag gates both the context menu entry added in onCreateContextMenu and its handling in
     * onContextItemSelected, so turning one off removes the entry and makes a stray selection fall
     * through.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;

    // audio playback
    private boolean serviceBound = false; // service has been bound
    /**
     * Set before bindService returns, so onStart does not bind a second time while the connection
     * is still pending; onStop unbinds when either this or serviceBound is set and clears both.
     */
    private boolean serviceBinding = false; // bind requested, but not bound to service yet
    private int rotation = -1; // rotation code
    /**
     * Both icon colors start equal and are replaced by applyToolbarColors once the toolbar theme
     * or swatch color is known.
     */
    private int activeIconColor = 0xdfffffff; // color of active media control icons
    private int inactiveIconColor = 0xdfffffff; // color of inactive media control icons

    // save/restore state
    private boolean resumed = false;

    // save/restore playlist
    private boolean playlistExpandable;
    /**
     * Set when the list should start playing its first track once both the list and the service
     * are ready; refreshTrackList and onServiceConnected clear it after acting on it.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; it is true only for a list that the playlist
     * manager can expand, and it survives recreation through the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressPending;

    /**
     * The list the adapter shows. It may be replaced by the manager's loaded or expanded list, or
     * by the service's own list object in onServiceConnected, so other code must read the field
     * again rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * once, either by refreshTrackList or by onServiceConnected, whichever finds both a list and a
     * service first.
     */
    private int autoPlayTrack = -1;
    private boolean blinkState = false;
    /**
     * Created in the field initializer, so it posts to the thread that builds the activity; the
     * track info callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private AudioCacheApi cacheRef;

    // controls
    private SeekBar seekBar;
    /**
     * The text and button views below are looked up lazily and cached; setting a field back to
     * null, as playTrackAt and onStop do, forces the next use to search the layout again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Mirrors the last text given to setTrackTitleText even when the view is missing, so the title
     * survives recreation through the instance state and can be compared with the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused so a new shuffle or repeat message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    // request actions
    private int pendingRequestCode = -1;
    /**
     * Both hold -1 when no ringtone request is in progress; otherwise they carry the request code
     * and the track index across the confirmation dialog, the system settings screen and the
     * permission prompt.
     */
    private int pendingPermissionTarget = -1;

    // track info
    private View trackInfoView;
    /**
     * Null until the player connection reports in, and cleared in onDestroy; every use checks for
     * null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so no sync keeps running against an activity that is not
     * visible.
     */
    private CacheSyncTask syncTask;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
     * is saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The track whose details are being fetched; it is saved as a parcelable, so after recreation
     * onCreate sees a pending fetch and the progress dialog can start it again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup; the progress dialog's cancel handler and onDestroy cancel it,
     * and showTrackInfo clears it when results arrive.
     */
    MetadataTask metadataTask;
    /**
     * Restored from and saved to the instance state under "LastBad7Html". isNewHtml compares
     * track uris against it.
     */
    volatile String lastBadHtml;
    /**
     * Filled by showTrackInfo, saved and restored with the instance state, and read by
     * onPrepareDialog to decide which rows of the info dialog to show.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The info dialog's vertical scroll offset, captured in onSaveInstanceState and reapplied
     * after the description text is set in onPrepareDialog.
     */
    int trackInfoScrollY;

    // toolbar color
    private int toolbarColor;

    /**
     * Asks the playlist manager service to read the saved JSON list, passing the file name and the
     * oldest age it accepts in milliseconds; the answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one makes the receiver expand the list from
     * resources instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.action.LOAD",
            null,
            this,
            Audio358625_PlaylistManager.class);

        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME",
                "Audio358625_playlist.json");
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Called when a metadata lookup finishes. The task and pending item are cleared first, so a
     * state save from here on no longer records a fetch in progress and a recreated activity will
     * not restart it.
     */
    void showTrackInfo(
            final AudioItem item, final StreamMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting makes the dialog changes run on the handler's thread, whatever thread
            // delivered the callback, and after the current prepare call has returned.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    String shoutcast = "";
                    String title;

                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stay on screen together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamMetadata.empty() is compared by identity; any other object, even one
                    // holding no data, goes down the stream branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String line = System.getProperty("line.separator");
                        String statusString;

                        // With a song title the dialog title becomes the track title, two line
                        // separators, then the song; for a track "Radio One" playing "Tune" that
                        // is "Radio One", a blank line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + line + line + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // A nonzero online value picks the online status string; each status and
                        // count line ends with the platform line separator so they stack
                        // vertically.
                        statusString =
                            getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                line;
                        int currentListeners = metadata.currentListeners,
                            peakListeners = metadata.peakListeners,
                            maxListeners = metadata.maxListeners,
                            bitRate = metadata.bitrate;

                        // The listener text is the status line followed by current and unique
                        // listeners, peak, maximum and bitrate, each formatted from its own string
                        // resource, one per line.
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

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty strings so onPrepareDialog hides
                    // those rows; only title, listener text and description can appear for this
                    // path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The first showDialog call builds the dialog in onCreateDialog; every call
                    // then runs onPrepareDialog, which copies the fields set above into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                } // end run method
            });
        }
    }

    /**
     * Builds the share text for one track. A title with any of album, artist or year gets them in
     * brackets, separated by commas in that order; a shareable item also gets its uri after a
     * space; an item without a title uses its uri alone. The result is always wrapped in the
     * listening_to string, even when it is empty.
     */
    private String nowPlayingText(AudioItem item)
    {
        StringBuilder sb = new StringBuilder();
        String nowPlayingText = "";

        if (item != null)
        {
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

                // For example, title "Intro" with only the artist "Band" set gives "Intro (Band)",
                // and title "Intro" with album "Live" and artist "Band" gives "Intro (Live,
                // Band)".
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

                // A shareable track with an empty title never reaches this step, because the
                // uri-only branch below handles titles of length zero.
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

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Applies a shuffle mode in four steps: the local list, the player's list, the shuffle icon,
     * then the saved preference, and finally an optional toast. A null or empty message skips the
     * toast, which the options menu relies on.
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
                // The local list is reordered right away so the adapter reflects the new order
                // before the player's list is considered.
                playlist.shuffle();
            }
        }

        // update the player's playlist
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;

                // When the player's list is the same list as the local one it has just been
                // shuffled above, so it is left alone to avoid a second reorder; a different list,
                // or no local list, is shuffled here.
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
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value immediately
                // after this returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Same order as setShuffleMode: the player first, then the local list, the icon, the saved
     * preference and the optional toast. No reordering is involved, so each side is simply given
     * the mode.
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
     * Only the sequential case resets the drawable; the shuffle case keeps whatever drawable the
     * button already has and just switches it to the active color.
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
     * Each case sets the matching drawable, the repeat-one image for a single track and the plain
     * repeat image otherwise, and picks the active color for either repeat mode and the inactive
     * color when repeat is off.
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

            // setColorFilter replaces whatever filter was set in the cases above, so the color
            // chosen there is the one that remains.
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument;
     * dismissing the dialog with back or an outside touch goes to the cancel listener instead.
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

    /**
     * Only one permission is ever requested, so index 0 carries its result. On a grant the track
     * index kept in pendingPermissionTarget is set as the matching sound type; a denial or empty
     * result just ends the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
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

        // The pending request is cleared on every path, including codes handed to the base class,
        // so a later dialog cannot reuse a stale track index.
        pendingRequestCode = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * The view is looked up only while the cached field is null; if the layout has no such view,
     * the text is dropped without error.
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
     * Empty or null messages are ignored. The single toast is created on first use with an empty
     * text and then retargeted with setText, so quick successive calls update one toast.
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
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * reports -1, together with the list's playback state name and current index, in the
     * activity's own preferences. refreshTrackList reads listIndex back to restore the scroll
     * position.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // getPreferences is a different file from the named one returned by getPrefs, so the
            // list position and the shuffle and repeat settings never overwrite each other.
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
     * Looks the seek bar up on every call and enables it only when the player holds this
     * activity's list. With a track loaded it copies duration, position and title, starts the
     * one-second progress updates while playing, installs the drag listener and syncs the play and
     * pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlaybackActive())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the player only when no title view is cached, which
                    // covers a fresh start and the reset done in playTrackAt and onStop.
                    if (titleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    // The player reports -1 when it has no position; the bar and label then show
                    // the start, 0:00.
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

                    if (audioService.isPlaying())
                    {
                        // This starts the progressUpdater chain, which reposts itself every 1000
                        // ms while the player keeps playing.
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
                        // fromUser separates drags from the setProgress calls made by the updater
                        // and receiver, so only a real drag seeks; the label follows the thumb
                        // even when the player is not on this list.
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

                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * A value of -1 means no color was supplied, so the primary color is read from the toolbar
     * theme when one is set; otherwise the previous active color stays. The inactive color is
     * derived from the theme's secondary color, or equals the active color when the theme
     * attribute is missing. Buttons, times and title use the active color, and shuffle and repeat
     * start with the inactive one.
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

        // Starting from the active color means that without a toolbar theme both colors match and
        // the shuffle and repeat icons look the same as the rest.
        inactiveIconColor = activeIconColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(
            this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveIconColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.wrapTheme(this, toolbarTheme), activeIconColor);
        }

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
     * Reports a phone only when the telephony manager exists and its phone type is not
     * PHONE_TYPE_NONE; a missing manager counts as having a phone. setRingtoneOfType and
     * onCreateContextMenu use this to refuse or hide the ringtone option on devices without
     * telephony.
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
     * Hands newPlaylist to the player and keeps the player's current track selected in it. Callers
     * assign newPlaylist to the playlist field first, so the matches check compares the player's
     * list with the incoming one. If the player holds a list that is neither that one nor a match
     * for it, the method returns without touching the player, and that other list keeps playing.
     */
    private void adoptPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.checkState();

                if (!currentPlaylist.matches(playlist))
                {
                    // it is not the same list - if the player holds the
                    // new list, keep its current track selected
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // When the player's own index is -1 or no longer points at the item it is
                    // playing, the playing item is searched in the new list, first as an item and
                    // then by uri. For example, a track playing at index 1 of the old list and
                    // found at index 3 of the new one makes the new list's current index 3.
                    int playIndex = currentPlaylist.getCurrentIndex();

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

                    // An index that was not found, or is out of range for the new list, leaves the
                    // new list's own current index as it was.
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
            audioService.errorCount = 0;
        }
    }

    /**
     * The saved preference comes first, with SEQUENTIAL when nothing is stored; the local list and
     * the player are consulted only when getPrefs returns null.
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
            // valueOf never returns null, so a stored name that is not a ShuffleMode constant
            // throws here instead of reaching the fallback below.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // if no saved setting, return our local setting
        if (shuffleMode == null)
        {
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
     * Mirrors getShuffleMode: the saved REPEAT_MODE preference, defaulting to OFF, and the local
     * fallbacks only when getPrefs returns null. As there, a stored name that is not a RepeatMode
     * constant makes valueOf throw.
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
     * Starts a rebuild of the list from resources by the playlist manager. A shell list with
     * folder, modes and id is registered as the manager's current list, the four resource array
     * ids are sent, and the manager is told to save the result; the spinner starts here and stops
     * when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio358625_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio358625/playlist_820885_711648_358625";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name becomes the list id, the same id onCreate gives the list it builds
        // directly, and it is also what case 11 of the context menu sends to the player.
        builder.id = getClass().getName();

        Audio358625_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358625_track_files);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358625_track_titles);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358625_track_descriptions);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358625_track_types);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME",
                "Audio358625_playlist.json");
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the current list into the adapter, creating the adapter on first use, scrolls to the
     * row saved by savePlaybackPosition, and then may start playback. Nothing plays unless both
     * the list and the service exist, so a call made before the bind leaves autoPlayTrack and
     * refreshPending for onServiceConnected.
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
                this, this, playlist, R.layout.audio_list_row_audio358625));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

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

            // An auto-play request starts only when the player is stopped, or paused on another
            // list. For example, with autoPlayTrack 2 and a stopped player, track 2 plays; a
            // player already playing or paused on this list keeps going, yet the request is still
            // cleared.
            if (autoPlayTrack >= 0)
            {
                playerOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playerOnThisList))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play request, playback from the first track happens only when a
                // refresh asked for it; otherwise the method ends here and refreshPending stays as
                // it is.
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
     * Lowercases "Audio" and appends the suffix, so the result is "audio_event".
     */
    private static String getEventPrefix()
    {
        String prefix = "Audio";

        prefix = prefix.toLowerCase();

        return prefix + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for messages; any other value
     * throws IllegalArgumentException, and every caller here passes one of the three.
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
     * True for any non-null uri that differs from lastBadHtml; a null uri gives false. For
     * example, with lastBadHtml null every non-null uri counts as new, so a stream's details are
     * fetched.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A named file shared with every use of this key, unlike getPreferences in
     * savePlaybackPosition, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.cyvetra.mlringtoneoffilelengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when the cache service is bound, the name is not empty, and the path the service
     * builds for that name exists on disk; an unbound service makes every file look missing.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Gives the player this activity's list, then asks it to play the list's current index, or
     * index 0 when there is no list. The player type is sent as 0, the same value every other play
     * and bind intent here uses.
     */
    private ImageButton.OnClickListener m_playEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio358625.this, audioService.getClass());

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
     * Sends the player's pause action; nothing happens while the service is not yet connected.
     */
    private ImageButton.OnClickListener m_pauseEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(
                    audioService.getPauseAction(), null, Audio358625.this, audioService.getClass());

                startService(pauseIntent);
            }
        }
    };

    private ImageButton.OnClickListener m_stopEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                    audioService.getStopAction(), null, Audio358625.this, audioService.getClass());
                startService(intent);
            }
        }
    };

    /**
     * When the player holds this list, the service moves to the previous track; otherwise only the
     * local list's selection moves back and the rows are redrawn, so nothing starts playing.
     */
    private ImageButton.OnClickListener m_prevEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (isPlaybackActive())
            {
                Intent intent = new Intent(
                    audioService.getPrevAction(), null, Audio358625.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // when the player is not active, we do our own handling of next/prev
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                    if (genericAdapter != null)
                    {
                        genericAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio358625.this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Same split as the previous button: the service skips ahead when it holds this list, and
     * otherwise the local list advances with the MANUAL reason and the rows are redrawn.
     */
    private ImageButton.OnClickListener m_nextEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (isPlaybackActive())
            {
                Intent intent = new Intent(
                    audioService.getNextAction(), null, Audio358625.this, audioService.getClass());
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
                        Audio358625.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
    };

    /**
     * Toggles between the two shuffle modes, reading the current one from preferences, and shows
     * the matching on or off message.
     */
    private ImageButton.OnClickListener m_shuffleEventListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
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
     * Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a message naming the new mode at
     * each step.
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
     * Copies the player's position to the bar and label once and reposts itself one second later
     * only while the player is still playing, so the chain ends by itself on pause or stop and
     * updateSeekBar starts it again.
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
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored with the instance state.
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
     * Removes the spinner and also clears the pending request, so a menu created later does not
     * start it again.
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
     * Without a menu item the request is only remembered; onCreateOptionsMenu calls back here once
     * it finds the refresh item, and the flag is saved with the instance state as well.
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
     * Selects the index in the local list, then sends a play intent for it only when the adapter
     * has an item there and the service is connected. A bad index therefore still moves the list's
     * selection but plays nothing.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assigned in onCreate and is assumed present here; there is no null check
        // before getAdapter.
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
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                    audioService.getPlayAction(), null, Audio358625.this, audioService.getClass());
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached view makes updateSeekBar read the player's now-playing text
                // again for the new track.
                titleView = null; // force refresh of current track title text

                // If the player is not bound yet, the play intent also binds it, and
                // onServiceConnected updates the seek bar; otherwise it is updated right away.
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
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so the check returns
     * true; from that level on Settings.System.canWrite decides.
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
     * Remembers the request and the track, then asks for confirmation; OK opens the system
     * write-settings screen for this package with code 50, and onActivityResult continues with the
     * storage permission. The negative button, any other button and cancelling all clear the
     * pending request.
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
     * Sets a track as one of the system sounds. It needs mounted external storage, a playlist, a
     * valid index, a track that is not a live stream, and, for the ringtone type only, telephony;
     * each failure shows a toast and stops. On success the work is handed to SetRingtoneService
     * with the item, the list's folder and the type.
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
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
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
     * Records the request, then takes one of three paths: if the permission is missing and an
     * explanation is due, a confirmation dialog asks first; if it is missing otherwise, the system
     * prompt opens at once; if it is granted, the sound is set immediately. In the first two paths
     * onRequestPermissionsResult finishes the work.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingPermissionTarget = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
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
                                    // pendingRequestCode holds the same code the caller passed, so
                                    // onRequestPermissionsResult can map it to the sound type.
                                    ActivityCompat.requestPermissions(Audio358625.this,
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
            return;
        }

        // permission has been granted - no need to request it
        switch (requestCode)
        {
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

        pendingRequestCode = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Refreshes both indicator icons from the modes as saved in preferences, so they match after a
     * list is loaded or the player connects.
     */
    private void refreshIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops the blinking and leaves the elapsed time visible; it does nothing until the time view
     * has been looked up once.
     */
    private void showStatusLabel()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache records of the list's tracks with the files on disk and, when the
     * player is bound, with what it is playing, on a background thread. The activity field must be
     * assigned before execute, since doInBackground reads it without a check. The result says
     * whether any record changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio358625 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean updated = false;

            Playlist plist = activity.playlist;
            if (plist != null && activity.audioCacheService != null)
            {
                int numItems;
                // The cache settings are read once per run, so a setting changed during the loop
                // takes effect on the next sync.
                boolean cacheEnabled = CacheSettings.isKeepingFiles();
                boolean cacheAll = CacheSettings.isAutoDownload();

                // check what's in the cache and the status of downloads,
                // stopping when the task is cancelled
                if (activity.audioService != null)
                {
                    // When the player holds another list, the comparison is made against
                    // AudioItem.empty(), and no track of this list is then treated as the one
                    // playing.
                    boolean playerOnThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playerOnThisList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    numItems = activity.playlist.size();
                    // The loop checks isCancelled before every track, so cancelling in onStop
                    // stops it after at most one more record update.
                    for (int index = 0; index < numItems; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null)
                        {
                            continue;
                        }

                        String entryId = item.uri;
                        boolean isPlaying = item.isSameAs(currentItem);

                        if (activity.audioCacheService.containsEntry(entryId))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(entryId);

                            // A flagged record whose file is gone, or whose file no longer counts
                            // because keeping files is switched off, loses its flag.
                            if (cacheItem.flagged)
                            {
                                // if the file no longer exists, clear the flag
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)))
                                {
                                    activity.audioCacheService.setFlag(entryId, false);
                                    updated = true;
                                }
                            }
                            else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
                                {
                                    activity.audioCacheService.setFlag(entryId, true);
                                }
                                else
                                {
                                    // clear the status since the file is no longer cached
                                    activity.audioCacheService.setStatus(entryId, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // With automatic download on, queued tracks that can be downloaded and
                            // are not live streams are handed to the cache service to download.
                            if (cacheAll && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLive())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else
                            if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) &&
                                (!playerOnThisList || !isPlaying))
                            {
                                activity.audioCacheService.setStatus(entryId, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The playing track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the record is
                        // left alone and the loop moves on.
                        if (playerOnThisList && isPlaying)
                        {
                            CacheItem.CacheState cacheState;
                            AudioService audioServ = activity.audioService;

                            if (audioServ.isPlaying())
                            {
                                if (audioServ.isStreaming())
                                {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            if (audioServ.isPaused())
                            {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            activity.audioCacheService.setStatus(entryId, cacheState);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // no audio service - just check for existence of files
                    numItems = activity.playlist.size();

                    for (int index = 0; index < numItems; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }

                        String entryId = item.uri;

                        if (activity.audioCacheService.containsEntry(entryId))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(entryId);

                            if (cacheItem.flagged)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
                                {
                                    continue;
                                }

                                activity.audioCacheService.setFlag(entryId, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
                                {
                                    activity.audioCacheService.setFlag(entryId, true);
                                }
                                else
                                {
                                    // clear the status since the file is no longer cached
                                    activity.audioCacheService.setStatus(entryId, CacheItem.CacheState.NONE);
                                }
                            }

                            updated = true;
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            boolean doRefresh = false;

            if (o instanceof Boolean)
            {
                Boolean result = (Boolean) o;

                // A cancelled task skips the refresh even if it changed records before stopping.
                if (!isCancelled() && result)
                {
                    doRefresh = true;
                }
            }

            if (doRefresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
            // do nothing
        }
    }

    // service connections
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Keeps the service, updates the seek bar and starts blinking if paused, then settles
        // which list object both sides use and consumes any pending auto-play or refresh, and
        // finally refreshes the indicator icons.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service rather than the service itself, so it
            // is fetched through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinker();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A player that already holds a non-empty list matching this one keeps its object,
                // and the activity and adapter switch to it so the playing item shows as selected.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // the player has a playlist - if it has the same entries,
                    // use the player's playlist so the playing item is selected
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
                    // playlist is empty (or not available) in the player
                    // set it using this activity's playlist object
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play track wins over a refresh, and both flags are cleared once
                // either has started playback.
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

            refreshIcons();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is pointed at the shared cache file and then preloads this
            // activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio358625_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheRef = null;
        }
    };

    /**
     * Mirrors the player's broadcasts into the controls and redraws the rows on state changes.
     * Every broadcast is dropped while the player holds a list other than this activity's.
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
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // While preparing, the title comes from the player and the pause button shows
                    // at once, so the user sees the new track before audio starts.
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

                    // On stop the bar and time reset, and the title is blanked unless it already
                    // shows the no_track text.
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

                    case Playing:
                        updateSeekBar();

                        updatePlayControls(true);
                        showStatusLabel();
                        break;

                    // On pause the play button returns and the elapsed time starts to blink until
                    // the next state change calls showStatusLabel.
                    case Paused:
                        updatePlayControls(false);
                        startBlinker();
                        break;

                    default:
                        break;
                } // end switch on playback state

                // The rows are redrawn after every state change so the list's per-track playing
                // marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.POSITION_CHANGED".equals(action))
            {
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

                // An empty text means the player has no track, shown as no_track. A non-empty text
                // while the player is stopped is replaced by an empty title unless the current
                // title already reads no_track.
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
                String errorMessage = intent.getStringExtra(
                        "com.cyvetra.mlringtoneoffilelengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        } // end onReceive method

    } // end audio receiver class

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    } // end cache service receiver class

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

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playerTakesNewList;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();

            // playerTakesNewList is worked out before the playlist field is replaced. It records
            // whether the player held no list or the old one. In that case the player is given the
            // new list below even when adoptPlaylist returned early because the player's list did
            // not match the new one.
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // the player takes the new playlist if it has none
                // or if it already holds the same list
                playerTakesNewList = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // preserve the user settings

                repeatMode = getRepeatMode();
                // The modes are read before the playlist field changes, and since the preference
                // is read first, the new list carries the user's saved modes rather than whatever
                // the file stored.
                shuffleMode = getShuffleMode();

                // adopt the newly loaded playlist

                Playlist newPlaylist =
                        Audio358625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the player's current track is mapped onto the new list
                    // before the adapter shows it, and only then is the list saved.
                    adoptPlaylist(playlist);
                    refreshTrackList();
                    refreshIcons();

                    // cache the updated playlist
                    savePlaylist();

                    if (playerTakesNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // After a new list the seek bar is refreshed, and blinking restarts when the
                    // player on this list is paused.
                    updateSeekBar();
                    if (audioService != null && isPlaybackActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinker();
                    }
                }
            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved list was found, so the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as for a loaded list, except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                playerTakesNewList = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // preserve the user settings

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // adopt the replacement playlist

                Playlist replacementPlaylist =
                        Audio358625_PlaylistManager.getCurrentPlaylist();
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

                // The spinner started by expandPlaylist is stopped whether or not a replacement
                // list was delivered.
                hideRefreshAction();
            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {

            }
            else
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String responseCodeName = intent.getStringExtra(
                        "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.STATUS");

                if (responseCodeName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                    // an expansion error changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(responseCodeName);

                    switch (status)
                    {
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
     * Starts the elapsed-time blink; showStatusLabel stops it again.
     */
    private void startBlinker()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Each time the controller runs this, the elapsed-time view flips between visible and
     * invisible, starting with invisible because blinkState begins false.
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
        // Returns the same title resource the toolbar is given in onCreate.
        return getString(R.string.Audio358625_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Resets the bar and time label to the start without touching the player; the bar is looked up
     * only if no cached one exists.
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

    /**
     * The parent activity class names are read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The list is handed over through the manager's static current-list setter before the SAVE
     * intent is sent, so the service saves the list as it is at this moment.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.action.SAVE",
            null,
            this,
            Audio358625_PlaylistManager.class);
        intent.putExtra(
            "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME",
            "Audio358625_playlist.json");

        Audio358625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when the caller reports playing and the player holds this list;
     * play and pause are always set to opposite visibility, so exactly one of them shows when both
     * are found.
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
     * True only when both the service and the local list exist and the local list is the same
     * playlist as the player's. For example, with the player still on a list from another screen,
     * this is false and the controls and broadcasts treat playback as inactive.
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
        // Views are looked up only after the base onCreate, which is where this class's
        // setContentView override can take effect.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio358625_activity_title);

        boolean showGetInfoDialog = false;
        // The controls stub is replaced by the music controls layout; NO_ID keeps the id from that
        // layout file on the inflated root, which onToolbarSwatchReady later looks up.
        ViewStub controlsPanel = (ViewStub)findViewById(R.id.music_controls);

        if (controlsPanel != null)
        {
            controlsPanel.setLayoutResource(R.layout.music_controls);
            controlsPanel.setInflatedId(View.NO_ID);
            View inflated = controlsPanel.inflate();
            if (inflated == null)
            {
                controlsPanel.setVisibility(View.GONE);
            }
        }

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
        // The layout must contain the recycler; a missing one would throw on the next line.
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
            // Both a visible info dialog and an unfinished fetch make the list load below with a
            // max age of 0 instead of one day.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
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

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The intent's AutoPlayTrack extra, or -1, decides which track refreshTrackList or
            // onServiceConnected should start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // try to load the cached playlist
        if (!Audio358625_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable list goes through the playlist manager; otherwise the list is built
            // directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio358625_track_types,
                    R.array.Audio358625_track_files);

            if (playlistExpandable)
            {
                // 86,400,000 ms is 24 hours, the largest age of saved list this start accepts.
                long maxAgeMillis = 86400000L;

                refreshNeeded = true;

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
                builder.folder = "Audio358625/playlist_820885_711648_358625";

                // The four arrays are parallel: entry n of each holds the file, title, description
                // and type of track n.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
                        this,
                        R.array.Audio358625_track_files,
                        R.array.Audio358625_track_titles,
                        R.array.Audio358625_track_descriptions,
                        R.array.Audio358625_track_types);

                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();
                // At this point the service is normally not bound yet, so the list is shown but
                // any auto-play waits for onServiceConnected.
                refreshTrackList();
            }
        }
        else
        {
            // currently loading or expanding a playlist
            if (savedInstanceState == null)
            {
                // A fresh start computes both flags; after recreation the restored values are
                // kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio358625_track_types,
                        R.array.Audio358625_track_files);
            }

            // If the manager is still expanding, the spinner is requested; it starts as soon as
            // the menu exists.
            if (Audio358625_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // adView set up
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Passing -1 makes the icon colors come from the toolbar theme until a swatch color
        // arrives in onToolbarSwatchReady.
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

        // The scroll position and playback state are saved every time the screen loses focus, so
        // refreshTrackList can restore the row after recreation.
        savePlaybackPosition();

        resumed = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list is refreshed on return: after an expansion the list is rebuilt
        // again, and after a save it is reloaded, accepting a file up to 86,400,000 ms, which is
        // 24 hours, old.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio358625_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400*1000); // 24 hours
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is re-read on every start, so a change made in another screen
        // applies here.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // Binding is asynchronous; onServiceConnected finishes the setup, and serviceBinding
            // blocks a second bind until then.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so start and stop stay paired.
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
                    "com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called once more so the controls reflect the player right away if it is already
        // connected.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // cache the playlist for the next time the activity runs
        if (playlistExpandable && !Audio358625_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding covers a bind still in progress too, so a connection that was never completed
        // is released as well.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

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

        // Dropping the cached views forces fresh lookups after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // A metadata lookup still running is cancelled so its callback does not try to show a
        // dialog for a destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is in progress; onCreate treats its
        // presence as a request to show the progress dialog again.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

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
        // Marks the activity as being recreated for a configuration change before the base class
        // returns its retained object.
        resumed = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int color)
    {
        // A swatch color of -1 means none was found; the player bar keeps its background, but icon
        // colors are still applied from the second value.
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
        // The parent is checked through the shared static helper with the "material" key.
        return Audio358625.sharedHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int returnCode, Intent intent)
    {
        // Only the write-settings screen is handled here. If access was granted and a request is
        // still pending, the flow goes on to the storage permission; otherwise the pending request
        // is cleared. Every result is still passed to the base class.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // write settings permission was granted - now check
                    // the storage permission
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

    /**
     * Inflates the options menu, keeps or removes the share action, and keeps the refresh item
     * only when refreshNeeded is set. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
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

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(itemId);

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

    /**
     * Checks the radio item that matches each saved mode every time the menu opens, so the
     * submenus follow changes made with the on-screen buttons.
     */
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
            case R.id.share:
                // The share text starts from the player when it has a track: listening_to around
                // its now-playing text, unless that is empty or no_track, plus the uri for a
                // shareable item. Otherwise it is built from the local list's current item.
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
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                    }
                }

                // When nothing else produced text, the share falls back to listening_to with the
                // application name.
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

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, Audio358625.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // This item only shows the no_current_track message; it does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before rebuilding, so the rebuilt list can scroll back
            // to the same row.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class is asked afterwards and its
            // answer decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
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

        // Items not handled here go to the base class; false is returned only when the base class
        // also declines.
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

    /**
     * The menu item id is the track index and the group id picks the action. Groups 1 to 4 and 6
     * are added by onCreateContextMenu; groups 11 to 19 act on downloads and playback of one
     * track. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int whichTrack = item.getItemId();

        // An id of -1 cannot be a track index, so such items are left to the base class.
        if (whichTrack == -1)
        {
            return super.onContextItemSelected(item);
        }

        int menuGroupId = item.getGroupId();
        AudioItem clickedItem;

        switch (menuGroupId)
        {
            // The ringtone, notification and alarm groups all start with write-settings access
            // when it is missing, then continue with storage permission; each returns true once
            // the request has begun.
            case 1:
                if (ringtoneAllowed)
                {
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

            // Shares the chosen track's text built by nowPlayingText; a missing list or track
            // shows an error toast, and the method then still returns true through the final
            // statement.
            case 4:
                if (shareAllowed)
                {
                    Intent sendIntent = null;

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

            // Only records the track and opens the progress dialog; onPrepareDialog starts the
            // actual metadata fetch for it.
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

            // For a downloadable track that is not a live stream, builds a play intent for that
            // index and wraps it in a PendingIntent, then queues a download that fires it when
            // finished. Without a bound cache service the same request is sent to the cache
            // service as a DOWNLOAD intent.
            case 11: // play(file)
                if (playlist != null)
                {
                    clickedItem = playlist.getItem(whichTrack);

                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLive())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // load intent and the play intent are created as separate PendingIntents.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String clickedTitle = clickedItem.title;

                        Intent clickedIntent = new Intent(
                                "com.cyvetra.mlringtoneoffilelengkap.audio.action.PLAY",
                                null,
                                this, AudioService.class);
                        clickedIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX",
                                whichTrack);
                        clickedIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            clickedIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        clickedIntent.putExtra(
                                "com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio358625_PlaylistManager.getActionPrefix());

                        if (clickedTitle != null && !clickedTitle.isEmpty())
                        {
                            clickedIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TITLE",
                                    clickedTitle);
                        }

                        // The play intent carries a PendingIntent for reloading this list's JSON
                        // file, alongside the list id and the manager's action prefix.
                        Intent loadIntent =
                                Audio358625_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio358625_playlist.json");
                        clickedIntent.putExtra(
                                "com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent clickedPendingIntent =
                                PendingIntent.getService(this, requestCode, clickedIntent, 0);

                        // If no PendingIntent could be created, the user is told and nothing is
                        // queued.
                        if (clickedPendingIntent == null)
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(clickedItem.uri,
                                    false,
                                    true,
                                    clickedPendingIntent);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                    "com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI",
                                    clickedItem.uri);
                            serviceIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", true);
                            serviceIntent.putExtra(
                                    "com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY_INTENT",
                                    clickedPendingIntent);

                            startService(serviceIntent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues a plain download without auto-play, directly on the bound cache service or
            // through a DOWNLOAD intent otherwise.
            case 12: // download(file)
                if (playlist != null)
                {
                    clickedItem = playlist.getItem(whichTrack);

                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLive())
                    {
                        // add it to the download queue
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(clickedItem.uri);

                            return true;
                        }

                        Intent serviceIntent = new Intent(
                                "com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI",
                                clickedItem.uri);
                        serviceIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", false);
                        startService(serviceIntent);

                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the item falls through and
            // nothing is cancelled.
            case 13: // cancel(file)
                if (playlist != null && audioCacheService != null)
                {
                    clickedItem = playlist.getItem(whichTrack);

                    if (clickedItem != null)
                    {
                        audioCacheService.cancelDownload(clickedItem.uri);

                        return true;
                    }
                }
                break;

            // Both play groups start the track through playTrackAt, which also binds the player if
            // needed.
            case 14: // play(item)
            case 15: // play(download)
                playTrackAt(whichTrack);

                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the player holds this list and the chosen track is its
            // current one, so a menu opened on another row does nothing.
            case 16: // pause(item)
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(whichTrack))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;

            case 17: // stop(item)
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(whichTrack))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;

            // Resets the track's saved progress to 0; when the track is the one currently selected
            // on the player's list, the player also seeks to the start. The rows are redrawn only
            // when something changed and the adapter exists.
            case 18: // delete download (file)
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(whichTrack))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.uriAt(whichTrack), 0);
                        }

                        changed = true;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.uriAt(whichTrack), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                        if (genericAdapter != null)
                        {
                            genericAdapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;

            // Deletes the track's cached file, directly on the bound cache service or through a
            // DELETE intent otherwise.
            case 19: // delete(file)
                if (playlist != null)
                {
                    clickedItem = playlist.getItem(whichTrack);

                    if (clickedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(clickedItem.uri);

                            return true;
                        }

                        Intent serviceIntent = new Intent(
                                "com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI",
                                clickedItem.uri);
                        startService(serviceIntent);

                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups whose action was refused, such as a disabled option or a missing list, still end
        // here and report the selection as handled.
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
     * For the info dialog, fills the title, using the no-title text when it is empty, and shows
     * each of the artist, album, year, listener and description sections with its heading and
     * divider only when its text is non-empty. For the progress dialog, it starts the metadata
     * fetch for the pending track.
     */
    @Override
    protected void onPrepareDialog(int dialogNumber, Dialog dialog)
    {
        super.onPrepareDialog(dialogNumber, dialog);

        switch (dialogNumber)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        String trackTitle;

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

                    // The same three-view pattern repeats for every section: heading, divider line
                    // and text are shown together or all set to GONE.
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

                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling right away could be clamped to the old content
                            // height.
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
                // A live stream is queried with StreamMetadataTask unless its uri equals
                // lastBadHtml, in which case the dialog opens at once with empty metadata. Other
                // tracks use AssetMetadataTask for bundled assets and FileMetadataTask otherwise.
                final AudioItem infoItem = pendingItem;

                if (infoItem != null)
                {
                    if (infoItem.source.isLive())
                    {
                        // it is a stream
                        if (isNewHtml(infoItem.uri))
                        {
                            pendingItem = infoItem;

                            StreamMetadataTaskCallback streamListener =
                                    new TrackInfoItemCallback(this, infoItem);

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

                    pendingItem = infoItem;

                    MetadataTaskCallback fileListener = new PlaylistInfoCallback(this, infoItem);

                    if (infoItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(fileListener);
                        metadataTask = task;
                        try
                        {
                            String path = infoItem.uri;
                            // Asset paths are resolved under the list's folder; for example, a
                            // track uri "a.mp3" in folder
                            // "Audio358625/playlist_820885_711648_358625" opens
                            // "Audio358625/playlist_820885_711648_358625/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio358625/playlist_820885_711648_358625";

                            if (folder != null && ! "".equals(folder))
                            {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and the info
                            // dialog is posted with whatever the item itself holds.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoTask(this, infoItem));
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
                    // With nothing pending, the progress dialog is removed and the track info is
                    // reported unavailable. This is posted so it runs after this prepare call
                    // returns.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        } // end switch
    }

    /**
     * The info view is inflated once and kept in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for the scroll offset; both dialog handlers clear showingTrackInfo
     * so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops a running lookup and forgets the
                        // pending track, so no info dialog follows.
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

    /**
     * Routes each control button to its listener by view id; a view with no matching id is
     * ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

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
        // Negative positions are ignored; any other tap plays that row.
        if (which < 0)
        {
            return;
        }

        playTrackAt(which);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Menu.FIRST is 1 and Menu.NONE is 0, so the entries use groups 6,
     * 1, 2, 3 and 4 with the track index as item id; for track 3 the ringtone entry is group 1, id
     * 3, which onContextItemSelected decodes. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int whichTrack)
    {
        // check if there is a current playlist
        if (playlist == null)
        {
            return;
        }

        if (playlist.isValidIndex(whichTrack))
        {
            AudioItem item = playlist.getItem(whichTrack);
            if (item != null)
            {
                // set title for context menu
                menu.setHeaderTitle(item.title);

                menu.add(Menu.FIRST + 5, Menu.NONE + whichTrack, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
            {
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
