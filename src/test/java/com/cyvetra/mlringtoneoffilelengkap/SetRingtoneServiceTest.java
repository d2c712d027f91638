/*
 * Runs SetRingtoneService synchronously through onHandleIntent for an asset track, a track served
 * by a local HTTP server and a missing file. It then checks the rows inserted into the provider
 * registered under MediaStore.AUTHORITY, the copied file on external storage, the default URI
 * RingtoneManager reports, the latest toast and the local broadcasts the service answers with. The
 * receiver registered in listen records those answers in order, so each test compares the whole
 * sequence as one string.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and broadcast action shares this prefix; the receiver strips it, so an action of
     * PREFIX + "RINGTONE_SET" is recorded as just "RINGTONE_SET".
     */
    private static final String PREFIX = "com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.";
    /**
     * Sent as AUDIO_FOLDER and also used as the asset path from which the first test reads
     * chime.ogg to learn its expected size.
     */
    private static final String FOLDER = "Audio358622/playlist_820885_711648_358622";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order by receiver; JUnit makes a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> answers = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The substring relies on every delivered action starting with PREFIX, which holds
            // because the filter in listen names only PREFIX actions.
            answers.add(intent.getAction().substring(PREFIX.length()));
        }
    };

    /**
     * Stands in for MediaProvider: on this SDK it refuses the _data column, which the app, with
     * targetSdk 28, still sets.
     */
    private static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> inserts = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserts.add(values);
            // The id is the insert count after adding, so the first insert of a test gets id 1 and
            // the second id 2; this is why the alarm URI differs from the ringtone URI in the
            // first test.
            return ContentUris.withAppendedId(uri, inserts.size());
        }

        /**
         * Queries always return null and update and delete report zero rows, so only insert leaves
         * a trace the tests can check.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final MediaStoreStandIn mediaStore = new MediaStoreStandIn();

    @Before
    public void listen() {
        // From here on, content resolver calls for MediaStore.AUTHORITY reach this instance, so
        // the service's inserts land in mediaStore.inserts.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // As the screens' SetRingtoneReceivers register.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // With CATEGORY_DEFAULT in the filter, broadcasts carrying that category still match;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Removes the receiver so it does not stay registered with the LocalBroadcastManager after
        // the test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Calls onHandleIntent directly, so the copy runs on the test thread and has finished when it
     * returns. Idling the main looper then delivers what was posted there, such as the local
     * broadcasts, before the caller asserts.
     */
    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ContentValues lastInsert() {
        return mediaStore.inserts.get(mediaStore.inserts.size() - 1);
    }

    @Test
    public void setsAnAssetTrackAsRingtoneThenAsAlarm() throws Exception {
        // Builds the playlist from the resource arrays; item 0 is the track the assertions below
        // expect to be titled "Chime" and stored as chime.ogg.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).addTracks(context,
                R.array.Audio358622_track_files, R.array.Audio358622_track_titles,
                R.array.Audio358622_track_descriptions, R.array.Audio358622_track_types);
        AudioItem chime = builder.build().getItem(0);
        // Counts the asset's bytes one read at a time, so the copy's length can be compared with
        // the source.
        long size = 0;
        InputStream asset = context.getAssets().open(FOLDER + "/chime.ogg");
        while (asset.read() != -1) {
            size++;
        }
        asset.close();

        set(chime, RingtoneManager.TYPE_RINGTONE);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        assertEquals(Boolean.TRUE, lastInsert().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Chime", lastInsert().getAsString(MediaStore.MediaColumns.TITLE));
        // The copy is expected in the public Ringtones directory under the asset's own file name,
        // and the service stores that absolute path in the DATA column.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.ogg");
        assertEquals(copy.getAbsolutePath(), lastInsert().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(size, copy.length());
        assertEquals("Chime is now your ringtone", ShadowToast.getTextOfLatestToast());

        set(chime, RingtoneManager.TYPE_ALARM);
        // The same item set as alarm is inserted again, as a second row with IS_ALARM, copied
        // under Alarms, and given id 2. The following checks show the alarm default is separate
        // and the ringtone default is unchanged.
        assertEquals(Boolean.TRUE, lastInsert().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertTrue(lastInsert().getAsString(MediaStore.MediaColumns.DATA).endsWith("/Alarms/chime.ogg"));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertTrue(alarm != null && !alarm.equals(ringtone));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // Two successful runs answer RINGTONE_SET twice and never ERROR.
        assertEquals("[RINGTONE_SET, RINGTONE_SET]", answers.toString());
    }

    @Test
    public void setsAUrlTrackAsNotificationSound() throws Exception {
        final byte[] tone = "a served tone".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, read back through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/one.mp3", exchange -> {
            // Sends exactly the 13 bytes of the tone with a matching length, so the copy's length
            // must also be 13.
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        try {
            // The URI carries a query, yet the copy below is named one.mp3, so the file name comes
            // from the URI path without the query.
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/one.mp3?list=1";
            set(new AudioItem(AudioItem.Source.URL, uri, "One", ""), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // Stopping the server here is fine because set returns only after the service has
            // finished downloading.
            server.stop(0);
        }

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "one.mp3");
        assertEquals(copy.getAbsolutePath(), lastInsert().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, lastInsert().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(tone.length, copy.length());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("[RINGTONE_SET]", answers.toString());
        assertEquals("One is now your notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeCopiedAnswersError() {
        // No file exists at this path, so the copy fails.
        AudioItem missing = new AudioItem(AudioItem.Source.FILE, "/no/such/tone.ogg", "Gone", "");

        set(missing, RingtoneManager.TYPE_NOTIFICATION);

        // A failed copy answers only ERROR, sets no default notification URI and shows the failure
        // toast.
        assertEquals("[ERROR]", answers.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Unable to set the notification sound", ShadowToast.getTextOfLatestToast());
    }
}
