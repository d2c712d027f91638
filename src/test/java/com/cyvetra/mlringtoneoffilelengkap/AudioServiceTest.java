/*
 * Drives AudioService under Robolectric with shadow media players, so every data source opens as a
 * one-second track unless a test registers an exception for it. State changes and errors arrive as
 * local broadcasts and are recorded as the state name or the action's last word, giving each test
 * an ordered event list to compare. Time moves only when the main looper is idled, and a whole
 * track ends by idling it for TRACK_MS. Playlists come either from the screen's resource arrays or
 * from plain asset names.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Playlists built here carry this id, and a tap on the notification is expected to open the
     * class of this name.
     */
    private static final String SCREEN = "com.cyvetra.mlringtoneoffilelengkap.Audio358622";
    /**
     * Asset folder set on every playlist built here.
     */
    private static final String FOLDER = "Audio358622/playlist_820885_711648_358622";
    private static final int TRACK_MS = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String name = action.substring(action.lastIndexOf('.') + 1);
            // State broadcasts are recorded by their EXTRA_STATE value, such as Playing, while
            // errors keep the action's last word, ERROR.
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                name = intent.getStringExtra(AudioService.EXTRA_STATE);
            }
            events.add(name);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // As on a device, every source that opens is an audio file: here one second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(SCREEN, "Ringtones 1");
        builder.folder = FOLDER;
        return builder.addTracks(context, R.array.Audio358622_track_files, R.array.Audio358622_track_titles,
                R.array.Audio358622_track_descriptions, R.array.Audio358622_track_types).build();
    }

    private Playlist assetPlaylist(String... files) {
        String[] types = new String[files.length];
        // Every track is typed asset, and the file names also serve as titles and descriptions.
        Arrays.fill(types, "asset");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(SCREEN, "Ringtones 1");
        builder.folder = FOLDER;
        return builder.addTracks(files, files, files, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the extra out, for actions that act on the current track.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling after each command lets the player's prepare and the state broadcasts run before
        // the test checks.
        idle();
    }

    private Intent loadIntent() {
        // Names the screen's playlist manager by class name; Robolectric only records the start,
        // which the autoplay test checks by its action.
        return new Intent("test.LOAD").setClassName(context, SCREEN + "_PlaylistManager");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // Advancing the clock by one track length lets the shadow player complete, so the service
        // handles the end of the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    }

    @Test
    public void playsATrackOfTheScreensPlaylistInTheForeground() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The now-playing text of track 1 is expected to be Beep, from the screen's title array.
        assertEquals("Beep", service.getNowPlayingText());
        assertEquals(TRACK_MS, service.getDuration());
        // The notification's content intent is unwrapped to its saved Intent to check which screen
        // a tap opens and that it is flagged as coming from the notification.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesSkipsAndStops() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play with index 0 after a pause resumes the same track: the events show Playing with no
        // Preparing in between.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // Next and previous each prepare the neighbouring track, adding a Preparing and Playing
        // pair each.
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPrevAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // After stop there is no current item and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), events);
    }

    @Test
    public void finishedTrackMovesOnByRepeatAndShuffle() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // With ONE_TRACK the finished track restarts, so index 2 stays current.
        finishTrack();
        assertSame(playlist.getItem(2), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 2 is the last of the screen's three tracks, so with repeat off finishing it stops
        // playback.
        finishTrack();
        assertTrue(service.isStopped());

        // A shuffled list played to the end with ALL_TRACKS visits every track once per round.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Playing from getCurrentIndex starts the round at the shuffled order's current track.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        Set<String> played = new HashSet<String>();
        // One finishTrack per track; a set as large as the playlist shows no track repeated within
        // the round.
        for (int i = 0; i < playlist.size(); i++) {
            played.add(service.getCurrentItem().uri);
            finishTrack();
        }
        assertEquals(playlist.size(), played.size());
        // With ALL_TRACKS the service is still playing after the round ends.
        assertTrue(service.isPlaying());
    }

    @Test
    public void badIndexAndFailingTracksAreReportedNotThrown() throws Exception {
        service.setPlaylist(screenPlaylist());
        // Index 7 is outside the three-track list, so only ERROR is recorded and nothing is
        // prepared.
        send(service.getPlayAction(), 7);
        assertEquals(Arrays.asList("ERROR"), events);
        assertTrue(service.isStopped());

        // A missing asset and an unreadable url are skipped; the next good track plays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(SCREEN, "Ringtones 1");
        builder.folder = FOLDER;
        Playlist playlist = builder.addTracks(new String[] {"missing.ogg", "http://127.0.0.1/bad.ogg", "beep.ogg"},
                new String[] {"a", "b", "c"}, new String[] {"", "", ""},
                new String[] {"asset", "url", "asset"}).build();
        // Makes the shadow player throw IOException when this URL is set as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/bad.ogg"), new IOException());
        service.setPlaylist(playlist);
        events.clear();
        send(service.getPlayAction(), 0);
        // Each failing track adds a Preparing and ERROR pair before the service tries the next
        // one.
        assertEquals(Arrays.asList("Preparing", "ERROR", "Preparing", "ERROR", "Preparing", "Playing"),
                events);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        // Two tracks failed, yet errorCount reads 0 once a track plays.
        assertEquals(0, service.errorCount);
    }

    @Test
    public void stopsWhenEveryTrackHasFailed() {
        service.setPlaylist(assetPlaylist("missing1.ogg", "missing2.ogg"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);

        // With ALL_TRACKS both failing assets are tried; the service is expected to stop rather
        // than cycle, with errorCount equal to the number of tracks.
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        assertEquals(2, service.errorCount);
    }

    @Test
    public void autoplayIntentLoadsTheListThenPlaysItsTrack() throws Exception {
        Intent load = loadIntent();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN);
        // The service is expected to fire this PendingIntent when no playlist with the given id is
        // set, then stay stopped until one arrives.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, 0));

        controller.withIntent(play).startCommand(0, 1);
        idle();
        assertEquals("test.LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        final Playlist playlist = screenPlaylist();
        // onPlaylistLoaded is called from another thread, as from a manager's worker thread; the
        // handover reaches the service through the main looper, which the following idle runs.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        manager.start();
        manager.join();
        idle();

        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void handedOverListDoesNotPlayAfterAutoplayIsTurnedOff() throws Exception {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN);
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, 1, loadIntent(), 0));
        controller.withIntent(play).startCommand(0, 1);

        // Autoplay is turned off after the pending PLAY but before the list is set, so setPlaylist
        // must not start the waiting track.
        service.setAutoPlay(false);
        service.setPlaylist(screenPlaylist());
        idle();

        assertTrue(service.isStopped());
        assertFalse(events.contains("Preparing"));
    }
}
