/*
 * Exercises the six playlist managers, Audio358622_PlaylistManager through
 * Audio358627_PlaylistManager, by calling onHandleIntent directly on the test thread, so each
 * request finishes before the assertions. Managers report through local broadcasts whose actions
 * carry the screen number, and through a static status reader and a static playlist slot; 27 names
 * its slot the loaded playlist and the readers are named readStatus or getStatus, so the loop
 * tests find these members by reflection. The screen's resource arrays give a three-track list,
 * and templates stand for a list before expansion, with folder and author but no tracks.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.cyvetra.mlringtoneoffilelengkap.";
    /**
     * Prefix of every manager extra, the same for all six managers.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String FILE = "playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // A single filter covers every broadcast of every manager, so received() lists whatever
        // any manager sent.
        for (String nn : new String[] {"22", "23", "24", "25", "26", "27"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + "Audio3586" + nn + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** A screen's list before expansion: no tracks, its asset folder and metadata. */
    private Playlist template(String nn) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PKG + "Audio3586" + nn, "Ringtones");
        // Folder and author are set so tests can check that expansion and the save and load round
        // trip keep them.
        builder.folder = "Audio3586" + nn + "/playlist_820885_711648_3586" + nn;
        builder.author = "author " + nn;
        return builder.build();
    }

    private Playlist full(String nn) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PKG + "Audio3586" + nn, "Ringtones");
        builder.folder = "Audio3586" + nn + "/playlist_820885_711648_3586" + nn;
        return builder.addTracks(context, array(nn, "files"), array(nn, "titles"),
                array(nn, "descriptions"), array(nn, "types")).build();
    }

    private int array(String nn, String name) throws Exception {
        // Reads the R.array field by reflection, e.g. nn 25 and name files give
        // R.array.Audio358625_track_files.
        return R.array.class.getField("Audio3586" + nn + "_track_" + name).getInt(null);
    }

    private Intent intent(String nn, String action) {
        return new Intent(PKG + "Audio3586" + nn + ".PlaylistManager.action." + action);
    }

    private Intent expandIntent(String nn) throws Exception {
        // With SAVE_AFTER_EXPANDING the manager is expected to broadcast PLAYLIST_SAVED right
        // after PLAYLIST_EXPANDED.
        return intent(nn, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(nn, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(nn, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(nn, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(nn, "types"))
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> received() {
        // Idling the main looper first delivers broadcasts still queued in LocalBroadcastManager;
        // actions are cut to their last word.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            String action = broadcast.getAction();
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void loadsAFreshFileIntoTheManagersSlot() throws Exception {
        new Playlist.PlaylistLoader(full("22")).save(context, FILE);
        // Clearing the static slot first makes the size check below depend on the load.
        Audio358622_PlaylistManager.setCurrentPlaylist(null);
        Audio358622_PlaylistManager manager = Robolectric.setupService(Audio358622_PlaylistManager.class);

        manager.onHandleIntent(Audio358622_PlaylistManager.createLoadIntent(context, FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));

        assertEquals(PlaylistStatus.FRESH, Audio358622_PlaylistManager.readStatus(manager));
        assertEquals("[PLAYLIST_LOADED]", received().toString());
        assertEquals(PKG + "Audio358622", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The static slot holds the loaded list, three tracks from the screen's arrays.
        assertEquals(3, Audio358622_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void aFileOlderThanTheMaximumAgeIsStale() throws Exception {
        new Playlist.PlaylistLoader(full("23")).save(context, FILE);
        JSONObject json = new JSONObject(new String(
                java.nio.file.Files.readAllBytes(context.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // Rewrites the saved timestamp to two days earlier; with no MAX_AGE extra the load is
        // expected to report STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        Audio358623_PlaylistManager manager = Robolectric.setupService(Audio358623_PlaylistManager.class);

        manager.onHandleIntent(intent("23", "LOAD").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(PlaylistStatus.STALE, Audio358623_PlaylistManager.getStatus(manager));
        assertEquals("[PLAYLIST_NOT_LOADED]", received().toString());
        // A not-loaded broadcast carries the status name in the STATUS extra.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aMissingFileIsNotFound() {
        Audio358624_PlaylistManager manager = Robolectric.setupService(Audio358624_PlaylistManager.class);

        // Nothing is saved under missing.json, so the load finds no file.
        manager.onHandleIntent(Audio358624_PlaylistManager.createLoadIntent(context, "missing.json"));

        assertEquals(PlaylistStatus.NOT_FOUND, Audio358624_PlaylistManager.readStatus(manager));
        assertEquals("[PLAYLIST_NOT_LOADED]", received().toString());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheScreensArraysThenSaves() throws Exception {
        // The template has no tracks; the expansion fills them from the resource ids in the
        // intent.
        Audio358625_PlaylistManager.setCurrentPlaylist(template("25"));
        Audio358625_PlaylistManager manager = Robolectric.setupService(Audio358625_PlaylistManager.class);

        manager.onHandleIntent(expandIntent("25"));

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received().toString());
        Playlist expanded = Audio358625_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // Track uris are the file names as listed in the array, chime.ogg first.
        assertEquals("chime.ogg", expanded.uriAt(0));
        // The asset folder survives the expansion, so the tracks still resolve.
        assertEquals("Audio358625/playlist_820885_711648_358625", expanded.folder);
        // Reading the file back with a fresh loader shows that the save after expanding wrote all
        // three tracks.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, FILE);
        assertEquals(3, loader.createPlaylist(context).size());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        Audio358626_PlaylistManager.setCurrentPlaylist(full("26"));
        Audio358626_PlaylistManager manager = Robolectric.setupService(Audio358626_PlaylistManager.class);

        manager.onHandleIntent(intent("26", "SAVE").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(PlaylistStatus.SAVED, Audio358626_PlaylistManager.readStatus(manager));
        assertEquals("[PLAYLIST_SAVED]", received().toString());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, FILE);
        // The saved file keeps the playlist id.
        assertEquals(PKG + "Audio358626", loader.createPlaylist(context).id);
    }

    @Test
    public void aCancelledLoadAnswersAnError() throws Exception {
        new Playlist.PlaylistLoader(full("27")).save(context, FILE);
        Audio358627_PlaylistManager.setLoadedPlaylist(null);
        Audio358627_PlaylistManager manager = Robolectric.setupService(Audio358627_PlaylistManager.class);

        // CANCEL is delivered through onStartCommand, as the system would, before the LOAD is
        // handled directly.
        manager.onStartCommand(intent("27", "CANCEL"), 0, 1);
        manager.onHandleIntent(Audio358627_PlaylistManager.createLoadIntent(context, FILE));

        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio358627_PlaylistManager.readStatus(manager));
        assertEquals("[ERROR]", received().toString());
        // A cancelled load leaves the loaded slot empty.
        assertNull(Audio358627_PlaylistManager.getLoadedPlaylist());
    }

    /**
     * Every manager expands a template (keeping its folder and metadata), saves it, loads it back,
     * and reads each status back through its own static API.
     */
    @Test
    public void eachManagerPersistsItsStatusThroughExpandSaveAndLoad() throws Exception {
        for (String nn : new String[] {"22", "23", "24", "25", "26", "27"}) {
            Class<? extends IntentService> type = managerType(nn);
            // Some managers name the status reader readStatus and others getStatus; method() takes
            // the first one found.
            Method status = method(type, "readStatus", "getStatus");
            // Manager 27 keeps its list in the loaded-playlist slot, the others in the
            // current-playlist slot.
            Method slot = type.getDeclaredMethod(nn.equals("27") ? "getLoadedPlaylist" : "getCurrentPlaylist");
            Method handle = handlerWithTemplate(type, nn);
            // Deleting the file makes each iteration start without a file left by the previous
            // manager.
            context.deleteFile(FILE);

            // A new service instance for each step, so the load cannot reuse state held by the
            // instance that expanded.
            IntentService manager = Robolectric.buildService(type).create().get();
            handle.invoke(manager, expandIntent(nn));
            // Expanding with SAVE_AFTER_EXPANDING leaves the status at SAVED.
            assertEquals(nn, PlaylistStatus.SAVED, status.invoke(null, manager));

            manager = Robolectric.buildService(type).create().get();
            handle.invoke(manager, intent(nn, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
            assertEquals(nn, PlaylistStatus.FRESH, status.invoke(null, manager));
            Playlist loaded = (Playlist) slot.invoke(null);
            assertEquals(nn, 3, loaded.size());
            // Folder and author come only from the template, so these show they survived the save
            // and load.
            assertEquals(nn, "Audio3586" + nn + "/playlist_820885_711648_3586" + nn, loaded.folder);
            assertEquals(nn, "author " + nn, loaded.author);
        }
    }

    /** A cancel that comes before the expansion starts is answered once, as a cancel. */
    @Test
    public void eachManagerAnswersACancelBeforeExpandingOnce() throws Exception {
        for (String nn : new String[] {"22", "23", "24", "25", "26", "27"}) {
            Class<? extends IntentService> type = managerType(nn);
            Method handle = handlerWithTemplate(type, nn);
            // broadcasts is shared across iterations and cleared so each manager's reply is
            // counted alone.
            broadcasts.clear();

            IntentService manager = Robolectric.buildService(type).create().get();
            manager.onStartCommand(intent(nn, "CANCEL"), 0, 1);
            handle.invoke(manager, expandIntent(nn));

            assertEquals(nn, PlaylistStatus.CANCELLED_EXPANDING, method(type, "readStatus", "getStatus").invoke(null, manager));
            // Exactly one ERROR is expected: a cancelled expand neither expands nor saves.
            assertEquals(nn, "[ERROR]", received().toString());
        }
    }

    /** An autoplay that waits for a screen's list plays its track once the manager has expanded it. */
    @Test
    public void eachManagerHandsTheExpandedListToAWaitingPlayer() throws Exception {
        for (String nn : new String[] {"22", "23", "24", "25", "26", "27"}) {
            Class<? extends IntentService> type = managerType(nn);
            Method handle = handlerWithTemplate(type, nn);
            // A fresh player per manager, destroyed at the end of each iteration.
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, PKG + "Audio3586" + nn)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(context, 1, intent(nn, "LOAD").setClass(context, type), 0));
            player.withIntent(play).startCommand(0, 1);

            handle.invoke(Robolectric.buildService(type).create().get(), expandIntent(nn));
            // received() is called only to idle the main looper, letting the handover reach the
            // waiting player.
            received();

            assertEquals(nn, 3, player.get().getPlaylist().size());
            // Index 2 from the PLAY intent is expected as the list's current index once handed
            // over.
            assertEquals(nn, 2, player.get().getPlaylist().getCurrentIndex());
            player.destroy();
        }
    }

    private static Class<? extends IntentService> managerType(String nn) throws ClassNotFoundException {
        // The screen number builds the class name, e.g. 22 gives Audio358622_PlaylistManager;
        // asSubclass throws ClassCastException if it is not an IntentService.
        return Class.forName(PKG + "Audio3586" + nn + "_PlaylistManager").asSubclass(IntentService.class);
    }

    /** The manager's onHandleIntent, with the screen's template as the manager's current list. */
    private Method handlerWithTemplate(Class<?> type, String nn) throws Exception {
        type.getDeclaredMethod(nn.equals("27") ? "setLoadedPlaylist" : "setCurrentPlaylist", Playlist.class)
                .invoke(null, template(nn));
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        // setAccessible lets the reflective call through whatever access the manager declares.
        handle.setAccessible(true);
        return handle;
    }

    /**
     * Scans declared methods for any of the names and returns the first match; overloads are not
     * told apart.
     */
    private static Method method(Class<?> type, String... names) throws NoSuchMethodException {
        for (Method method : type.getDeclaredMethods()) {
            for (String name : names) {
                if (method.getName().equals(name)) {
                    return method;
                }
            }
        }
        // Reports the first name when none matches.
        throw new NoSuchMethodException(names[0]);
    }
}
