/*
 * Drives AudioCacheService under Robolectric against a loopback HTTP server with three endpoints:
 * a 20000-byte audio body, an HTML page served under an .mp3 path, and a body that stops halfway
 * until the test releases it. Each test sends the service an intent, starts by hand the worker
 * service it asked for, polls the main looper until a local broadcast arrives, then checks the
 * recorded broadcasts, the file on disk and the service's cache entries. Events and intents are
 * appended together, so an index found in events picks the matching intent.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Sends AudioCacheService its intents and runs the services it starts, as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared prefix of every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.cyvetra.mlringtoneoffilelengkap.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final int TONE_BYTES = 20000;

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * slowStarted opens once the slow endpoint has sent its first half; slowRelease holds back the
     * second half until the test or tearDown counts it down, waiting at most 10 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Increases with each send so every command gets its own start id, as the system would give.
     */
    private int startId;
    private BroadcastReceiver recorder;
    /** Last word of each action received; "status:" + STATUS for STATUS_CHANGE. */
    private final List<String> events = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length equals TONE_BYTES, which the download test compares with the
            // size of the file written.
            exchange.sendResponseHeaders(200, TONE_BYTES);
            exchange.getResponseBody().write(new byte[TONE_BYTES]);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // Status 200 with an HTML content type under an .mp3 path, so only the content type
            // marks the response as wrong.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            byte[] body = "<p></p>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 16384 bytes are promised but only 8192 are sent before the handler blocks, keeping
            // the download in progress for the cancel test.
            exchange.sendResponseHeaders(200, 16384);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[8192]);
            body.flush();
            slowStarted.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(new byte[8192]);
            } catch (Exception e) {
                // The client may be gone.
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        // An intent that carries categories matches only a filter holding all of them, so
        // CATEGORY_DEFAULT is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Any broadcast with a STATUS extra is recorded by that status, not by its
                // action's last word, whatever its action.
                String status = intent.getStringExtra(P + "extra.STATUS");
                events.add(status != null ? "status:" + status : action);
                intents.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager and the map registry outlive the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        AudioCacheService.putCacheMap("test_cache.dat", null);
        // Lets a slow handler still waiting on the latch finish at once instead of waiting out its
        // 10 seconds.
        slowRelease.countDown();
        server.stop(0);
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(extra, value);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Starts the service AudioCacheService asked for as the system does (onCreate, onStartCommand),
     * so its work runs on the IntentService's own thread.
     */
    private <T extends IntentService> T startNext(Class<T> serviceClass) {
        // Takes the oldest startService request made so far and checks that it names the expected
        // class before building that service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper first
        // so broadcasts posted from worker threads are delivered before each check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out; events " + events);
    }

    private String downloadTone() throws Exception {
        String uri = base + "/tone.mp3";
        send("DOWNLOAD", FROM_URI, uri);
        // The download runs on FileDownloader's worker thread, so the test waits for DOWNLOADED
        // rather than checking right away.
        startNext(FileDownloader.class);
        waitFor(() -> events.contains("DOWNLOADED"));
        return uri;
    }

    @Test
    public void downloadWritesTheFileAndFiresAutoplay() throws Exception {
        // The autoplay PendingIntent is a plain broadcast, so firing it shows up in the app's sent
        // broadcast list checked at the end.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(FROM_URI, base + "/tone.mp3");
        intent.putExtra(P + "extra.AUTOPLAY", true);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        controller.withIntent(intent).startCommand(0, ++startId);
        startNext(FileDownloader.class);
        waitFor(() -> events.contains("DOWNLOADED"));

        // Statuses are expected as QUEUED, then DOWNLOADING, then DOWNLOADED; PROGRESS comes from
        // the FileDownloader broadcast.
        assertTrue(events.toString(), events.indexOf("status:QUEUED") < events.indexOf("status:DOWNLOADING"));
        assertTrue(events.toString(), events.indexOf("status:DOWNLOADING") < events.indexOf("status:DOWNLOADED"));
        assertTrue(events.toString(), events.contains("PROGRESS"));
        assertEquals("audio/*", acceptHeader);
        File file = new File(service.getFilePath(base + "/tone.mp3"));
        assertEquals(TONE_BYTES, file.length());
        // The DOWNLOADED broadcast reports the path written in TO_PATH, found through the event's
        // index in the parallel intents list.
        assertEquals(file.getPath(), intents.get(events.indexOf("DOWNLOADED")).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.isCached(base + "/tone.mp3"));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadingACachedFileAgainReportsItInCache() throws Exception {
        String uri = downloadTone();
        send("DOWNLOAD", FROM_URI, uri);
        // Only the main looper is idled: an in-cache reply is expected without any worker service
        // being started.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertNull(shadowOf(app).getNextStartedService());
        // nothing is downloading, so the download notification is gone
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void entriesMadeBeforeTheFirstFileIsSelectedAreKept() {
        // setStatus runs before any file is selected; the test checks that selectFile carries the
        // entry into the map it switches to.
        service.setStatus("http://h/a.mp3", CacheItem.CacheState.DOWNLOADED);

        service.selectFile("test_cache.dat");

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("http://h/a.mp3").state);
    }

    @Test
    public void anHtmlResponseIsAnError() throws Exception {
        String uri = base + "/page.mp3";
        send("DOWNLOAD", FROM_URI, uri);
        startNext(FileDownloader.class);
        waitFor(() -> events.contains("ERROR"));

        assertTrue(events.contains("status:ERROR"));
        // The error message travels in the FILE extra and is expected to name the refused content
        // type.
        String message = intents.get(events.indexOf("ERROR")).getStringExtra(P + "extra.FILE");
        assertTrue(message, message.contains("text/html"));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = downloadTone();
        File file = new File(service.getFilePath(uri));
        // DELETE needs no worker service; the result is checked once the DELETED broadcast
        // arrives.
        send("DELETE", FROM_URI, uri);
        waitFor(() -> events.contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After a delete the entry stays in the map, reset to READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", FROM_URI, uri);
        FileDownloader downloader = startNext(FileDownloader.class);
        // Waits until half the body has been sent, so the downloader is mid-transfer when
        // cancelled.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        waitFor(() -> events.contains("status:DOWNLOADING"));

        // cancelDownload asks for a CANCEL start of FileDownloader; Robolectric only records that
        // request, so the test hands it to the running downloader's onStartCommand with a new
        // start id.
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the rest of the body lets the blocked transfer go on, so the downloader can
        // act on the cancel.
        slowRelease.countDown();
        waitFor(() -> events.contains("status:CANCELLED"));

        File file = new File(service.getFilePath(uri));
        assertFalse(file.exists());
        // The parent folder ends empty, so no partial file remains.
        assertEquals(0, file.getParentFile().list().length);
        assertFalse(events.contains("DOWNLOADED"));
    }

    @Test
    public void saveThenLoadGivesBackTheEntries() throws Exception {
        // Entries a and b differ in state, flag and progress, so the comparison after loading
        // covers each field.
        service.setStatus("http://h/a.mp3", CacheItem.CacheState.DOWNLOADED);
        service.setFlag("http://h/a.mp3", true);
        service.setProgress("http://h/a.mp3", 1234);
        service.setStatus("http://h/b.mp3", CacheItem.CacheState.PAUSED);
        send("SAVE_CACHE", P + "extra.FILENAME", "test_cache.dat");
        AudioCacheSaver saver = startNext(AudioCacheSaver.class);
        waitFor(() -> events.contains("SAVED"));
        assertNotNull(shadowOf(saver).getLastForegroundNotification());

        // Removing the registry entry makes LOAD_CACHE build a new map from the saved file, which
        // assertNotSame then confirms.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        send("LOAD_CACHE", P + "extra.FILENAME", "test_cache.dat");
        startNext(AudioCacheLoader.class);
        waitFor(() -> events.contains("LOADED"));

        AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
        assertNotSame(service.cache, loaded);
        for (String uri : new String[] {"http://h/a.mp3", "http://h/b.mp3"}) {
            CacheItem saved = service.getItem(uri);
            CacheItem item = loaded.getItem(uri);
            assertEquals(saved.state, item.state);
            assertEquals(saved.flagged, item.flagged);
            assertEquals(saved.filePath, item.filePath);
            assertEquals(saved.progress, item.progress);
        }
        assertFalse(loaded.containsEntry("http://h/c.mp3"));
    }
}
