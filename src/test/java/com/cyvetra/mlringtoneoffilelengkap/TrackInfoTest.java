/*
 * Runs StreamMetadataTask, AssetMetadataTask and FileMetadataTask against a local HTTP server and
 * ShadowMediaMetadataRetriever, and checks what each delivers to a Recorder. The server's only
 * context is /7.html, so any stream status the task parses comes from there; each test sets page
 * before executing. The finish helper waits for the background work and then idles the main
 * looper, where results and errors are delivered.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * The handler reads this at request time, so assigning it before execute is enough; a test
     * that leaves it null makes the handler fail if a request arrives.
     */
    private String page;
    private String streamUri;

    /** Records what a task delivers. */
    private static class Recorder implements StreamMetadataTask.ItemCallback, MetadataTaskCallback {
        StreamMetadata stream;
        MediaMetadata media;
        String errorUri;
        int errorCode;

        @Override
        public void onMetadataLoaded(StreamMetadata metadata) {
            stream = metadata;
        }

        @Override
        public void onMetadataLoaded(MediaMetadata metadata) {
            media = metadata;
        }

        @Override
        public void onError(String uri, int errorCode) {
            errorUri = uri;
            this.errorCode = errorCode;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points at the running server's port. The task reaches /7.html from it, since that is the
        // only path answered.
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work returns, or throws TimeoutException after 10
        // seconds. The result callback is posted to the main looper, so it runs only when idle
        // runs it.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsStreamStatusFromStatusPage() throws Exception {
        // The body's values map in order: 12 current listeners, 1 online, 40 peak, 500 max, 33
        // unique and 128 bitrate. Everything after the sixth comma, including the further comma,
        // becomes the title "Artist - Song, Live".
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,33,128,Artist - Song, Live</body></html>";
        Recorder recorder = new Recorder();
        finish(new StreamMetadataTask(recorder).execute(streamUri));

        StreamMetadata status = recorder.stream;
        assertEquals(12, status.currentListeners);
        assertEquals(1, status.online);
        assertEquals(40, status.peakListeners);
        assertEquals(500, status.maxListeners);
        assertEquals(33, status.uniqueListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Artist - Song, Live", status.getSongTitle());
        assertNull(recorder.errorUri);
    }

    @Test
    public void pageThatIsNoStatusPageReportsMinusOne() throws Exception {
        // The body has text and a comma but not the expected numbers. The task reports the URI
        // with code -1 and also delivers the shared StreamMetadata.empty() instance, which
        // assertSame checks by identity.
        page = "<html><head><title>Not here</title></head><body>Nothing, to see</body></html>";
        Recorder recorder = new Recorder();
        finish(new StreamMetadataTask(recorder).execute(streamUri));

        assertEquals(streamUri, recorder.errorUri);
        assertEquals(-1, recorder.errorCode);
        assertSame(StreamMetadata.empty(), recorder.stream);
    }

    @Test
    public void uriWithoutStatusPageReportsMinusThree() throws Exception {
        Recorder recorder = new Recorder();
        // An rtsp URI yields code -3 and the empty instance; no request reaches the server.
        finish(new StreamMetadataTask(recorder).execute("rtsp://127.0.0.1/live"));

        assertEquals("rtsp://127.0.0.1/live", recorder.errorUri);
        assertEquals(-3, recorder.errorCode);
        assertSame(StreamMetadata.empty(), recorder.stream);
    }

    @Test
    public void readsTagsOfAssetTrack() throws Exception {
        AssetFileDescriptor track = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio358622/playlist_820885_711648_358622/bell.ogg");
        // The shadow's metadata is keyed by descriptor, offset and length. The tags come back only
        // if the task gives the retriever this same range of the asset.
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(),
                track.getStartOffset(), track.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Recorder recorder = new Recorder();
        finish(new AssetMetadataTask(recorder).execute(track));

        MediaMetadata tags = recorder.media;
        assertEquals("Bell", tags.getTitle());
        assertEquals("Ringer", tags.getArtist());
        assertEquals("2019", tags.getYear());
        assertFalse(tags.hasData(2));
    }

    @Test
    public void fileWithoutTagsGivesEmpty() throws Exception {
        Recorder recorder = new Recorder();
        // Nothing is registered in the shadow for this path, so the task delivers the shared
        // MediaMetadata.empty() instance.
        finish(new FileMetadataTask(recorder).execute("/sdcard/untagged.mp3"));

        assertSame(MediaMetadata.empty(), recorder.media);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        page = "<body>1,1,1,10,1,64,Song</body>";
        Recorder recorder = new Recorder();
        StreamMetadataTask task = new StreamMetadataTask(recorder);
        task.execute(streamUri);
        // the page is read, but the result still waits for the main thread
        task.get(10, TimeUnit.SECONDS);
        // Cancelling after the background work but before the looper runs makes AsyncTask call
        // onCancelled instead of onPostExecute. The callback is therefore never invoked, and
        // stream stays null.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(recorder.stream);
    }
}
