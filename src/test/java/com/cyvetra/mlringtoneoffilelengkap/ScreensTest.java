package com.cyvetra.mlringtoneoffilelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a playlist screen, run for each screen that has joined: the screen is opened from
 * the launcher's list and plays through the real AudioService. A screen joins with a line in
 * screens() (its resources follow the AudioNN_ names).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio358622"},
                {"Audio358623"},
                {"Audio358624"},
                {"Audio358625"},
                {"Audio358626"},
                {"Audio358627"},
        });
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private ServiceController<AudioService> player;
    private List<String> launcherTitles;
    private ActivityController<Activity> controller;
    private Activity activity;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // As on a device, every track that opens is an audio file: here one second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(null));
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        player.destroy();
    }

    /** Opens the screen by tapping its title in the launcher. */
    @SuppressWarnings("unchecked")
    private void open() {
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        launcherTitles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            launcherTitles.add((String) list.getItemAtPosition(i));
        }
        shadowOf(list).performItemClick(launcherTitles.indexOf(string("_activity_title")));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try {
            controller = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.get();
        idle();
    }

    /** Runs the posted work and hands the services the screen started to the real AudioService. */
    private void idle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            } else if (intent != null) {
                otherServices.add(intent);
            }
        } while (intent != null);
    }

    private String string(String suffix) {
        return app.getString(app.getResources().getIdentifier(screen + suffix, "string", app.getPackageName()));
    }

    private String[] array(String suffix) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName()));
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private boolean showsPause() {
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the entry with this title from the row's context menu. */
    private void contextMenu(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(title));
    }

    /** The user's answer on the system's write-settings screen. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void launcherListsTheJoinedScreensAndOpensThisOne() {
        List<String> joined = new ArrayList<String>();
        for (Object[] joinedScreen : screens()) {
            joined.add(app.getString(app.getResources().getIdentifier(
                    joinedScreen[0] + "_activity_title", "string", app.getPackageName())));
        }
        assertEquals(joined, launcherTitles);
        assertEquals(screen, activity.getClass().getSimpleName());
    }

    @Test
    public void listsItsTracks() {
        String[] titles = array("_track_titles");
        String[] descriptions = array("_track_descriptions");
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.row_description)).getText().toString());
        }
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        String[] titles = array("_track_titles");
        row(1).performClick();
        idle();
        assertTrue(player.get().isPlaying());
        assertTrue(showsPause());
        assertEquals(titles[1], text(R.id.track_title));

        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertFalse(showsPause());

        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(showsPause());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertEquals(500, player.get().getCurrentPosition());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.stop);
        idle();
        assertTrue(player.get().isStopped());
        assertFalse(showsPause());
    }

    @Test
    public void keepsShuffleAndRepeatWhenOpenedAgain() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        controller.pause().stop().destroy();

        open();
        // the next step from the kept choices
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoOfAnAssetTrack() {
        contextMenu(2, R.string.audio_context_menu_track_info);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(array("_track_titles")[2], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("_track_descriptions")[2],
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);

        String[] titles = array("_track_titles");
        int[] types = {1, 2, 4};
        assertEquals(3, otherServices.size());
        for (int i = 0; i < 3; i++) {
            Intent intent = otherServices.get(i);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
            assertEquals(titles[i], ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        }
    }

    @Test
    public void asksForTheWriteSettingsGrantFirst() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void sharesATrack() {
        contextMenu(1, R.string.audio_context_menu_share);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(activity.getString(R.string.listening_to, array("_track_titles")[1]),
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void blinksTheTimeOnlyWhilePaused() {
        View time = activity.findViewById(R.id.time_current);
        row(1).performClick();
        idle();
        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /** The screen is recreated while it reads an asset's tags and its list is still loading. */
    @Test
    @SuppressWarnings("unchecked")
    public void showsTrackInfoWhenRecreatedWhileItsListLoads() {
        // the tag read does not finish before the screen goes
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        contextMenu(2, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        app.getSharedPreferences("com.cyvetra.mlringtoneoffilelengkap." + screen + ".PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();

        controller = Robolectric.buildActivity((Class<Activity>) activity.getClass(), activity.getIntent())
                .setup(state);
        activity = controller.get();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // what the system does with the saved progress dialog (3); Robolectric does not restore it
        activity.showDialog(3);
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(array("_track_titles")[2], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    /** Screens 25 and 26 keep the uri of a stream whose status page did not parse (lastBadHtml). */
    @Test
    public void doesNotFetchAgainAStatusPageThatDidNotParse() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "<html><body>No status here</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Playlist radio = new Playlist.PlaylistBuilder(activity.getClass().getName(), "Radio")
                    .addTracks(new String[] {uri}, new String[] {"Radio"}, new String[] {"Live"},
                            new String[] {"stream"})
                    .build();
            // the screen's manager answers with a list holding one stream
            Class.forName(AudioService.class.getPackage().getName() + "." + screen + "_PlaylistManager")
                    .getDeclaredMethod(screen.equals("Audio358627") ? "setLoadedPlaylist" : "setCurrentPlaylist",
                            Playlist.class)
                    .invoke(null, radio);
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                    "com.cyvetra.mlringtoneoffilelengkap." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
            idle();

            for (int i = 0; i < 2; i++) {
                contextMenu(0, R.string.audio_context_menu_track_info);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                assertEquals("Radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                dialog.dismiss();
            }
            // 22 forgets the bad page after each answer, so it asks again
            assertEquals(screen.equals("Audio358622") ? 2 : 1, fetches.get());
        } finally {
            server.stop(0);
        }
    }
}
