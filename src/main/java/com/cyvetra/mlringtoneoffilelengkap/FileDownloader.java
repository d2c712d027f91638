/*
 * Handles requests one at a time on the IntentService worker thread. Only a CANCEL is also seen at
 * once on the main thread, in onStartCommand, which records it in cancelTimes; the worker checks
 * that map before starting and after every chunk it reads. download checks for a cancel and for an
 * existing file, connects, rejects a bad status or a refused type, copies into a ".part" file and
 * renames it into place. Every outcome goes out through reply and send, so each broadcast carries
 * the original request's extras.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the http(s) file FROM_URI to TO_PATH, one intent at a time. It reports DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, -1 when unknown) and then DOWNLOADED, CANCELLED or
 * ERROR (with ERROR_MESSAGE) as local broadcasts that carry all the request's extras. The file is
 * written beside TO_PATH and renamed when complete, so TO_PATH never holds part of a file.
 * The CANCEL action (FROM_URI, TIMESTAMP) is seen as soon as it arrives and stops every download of
 * FROM_URI requested at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    /**
     * Actions and extras share this namespace, so senders and receivers must use these exact
     * strings.
     */
    private static final String PREFIX = "com.cyvetra.mlringtoneoffilelengkap.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Applies to the connect and to each read, not to the whole download: a slow but steady
     * transfer never times out.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Limits PROGRESS broadcasts to about two per second, however small the chunks are.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** TIMESTAMP of the latest CANCEL by uri, put on the main thread, read by the download. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL queued behind the download it is meant for would come too late, so it is
        // noted here; it is still queued to drop the note once that download is done.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A missing TIMESTAMP counts as 0 and so only stops requests whose own timestamp is 0
            // or less. A later CANCEL for the same uri replaces the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0L));
        }
        // The CANCEL is still queued, so onHandleIntent can remove the note after the downloads
        // queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // remove(key, value) deletes the note only if it still holds this CANCEL's time, so a
        // newer CANCEL for the same uri stays in force.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download this CANCEL can stop was requested before it and is done by now.
            cancelTimes.remove(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0L));
        } else {
            download(intent);
        }
    }

    /**
     * Without OVERWRITE an existing file at TO_PATH is kept and reported as downloaded. A response
     * other than 200, or one whose type is in UNACCEPTABLE_MIME_TYPES, is an ERROR.
     */
    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // A cancel wins even over an existing file, so a cancelled request reports CANCELLED and
        // never DOWNLOADED.
        if (isCancelled(fromUri, timestamp)) {
            send(reply(BROADCAST_CANCELLED, request));
            return;
        }
        // OVERWRITE defaults to false. In that case an existing file is reported as DOWNLOADED
        // without any network access and without a DOWNLOADING broadcast.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            send(reply(BROADCAST_DOWNLOADED, request));
            return;
        }
        send(reply(BROADCAST_DOWNLOADING, request));

        // Data goes to "<TO_PATH>.part" first, so a failed or cancelled download leaves TO_PATH
        // untouched.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // A uri whose scheme is not http(s), such as a file uri, gives some other connection
            // type. It is reported as an ERROR with the uri as detail.
            if (!(urlConnection instanceof HttpURLConnection)) {
                broadcastError(request, fromUri);
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request; redirects that HttpURLConnection follows on its own end
            // in their final status.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Parameters are cut off and case is ignored: "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg", so the entries in the list must be lower case.
            if (contentType != null && refused != null &&
                    refused.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(request, contentType);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent on as
            // TOTAL_BYTES.
            if (copy(request, connection.getInputStream(), partFile, connection.getContentLength())) {
                // If the rename fails, the part file is removed and the target path becomes the
                // error detail.
                if (partFile.renameTo(file)) {
                    send(reply(BROADCAST_DOWNLOADED, request));
                } else {
                    partFile.delete();
                    broadcastError(request, file.getPath());
                }
            } else {
                // copy returned false, so a cancel came in the middle of the body; the partial
                // data is thrown away.
                partFile.delete();
                send(reply(BROADCAST_CANCELLED, request));
            }
        } catch (IOException e) {
            partFile.delete();
            // Some IOExceptions have no message, so toString() supplies at least the exception's
            // class name as the detail.
            broadcastError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or a refused
                // type.
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the body into partFile, reporting PROGRESS at most every PROGRESS_INTERVAL_MILLIS.
     * Returns false when the download was cancelled.
     */
    private boolean copy(Intent request, InputStream in, File partFile, long totalBytes) throws IOException {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        OutputStream out = new FileOutputStream(partFile);
        try {
            byte[] buffer = new byte[8192];
            // nextReport starts at 0, so the first chunk always sends PROGRESS; after that, one
            // report goes out per interval at most.
            long progressBytes = 0;
            long nextReport = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked before each write, so the chunk that was read when a cancel arrives is
                // never written.
                if (isCancelled(fromUri, timestamp)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = SystemClock.elapsedRealtime();
                // A chunk at 1000 ms reports and sets nextReport to 1500; chunks before 1500 ms
                // stay silent, and the first one at or after it reports again.
                if (now >= nextReport) {
                    nextReport = now + PROGRESS_INTERVAL_MILLIS;
                    Intent intent = reply(BROADCAST_PROGRESS, request);
                    intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    send(intent);
                }
            }
            return true;
        } finally {
            // Both streams are closed on normal end, on cancel and on an exception.
            in.close();
            out.close();
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel stops requests stamped at or before it: a CANCEL at 150 stops a request stamped
        // 100, but not one stamped 200.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastError(Intent request, String detail) {
        Intent intent = reply(BROADCAST_ERROR, request);
        // The detail is filled into a string resource, so ERROR_MESSAGE is text for the user, not
        // a bare code.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_audio_download_failed, detail));
        send(intent);
    }

    /** A broadcast carrying all the request's extras, so the service can match it. */
    private Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
