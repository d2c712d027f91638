/*
 * Turns a stream uri into StreamMetadata. doInBackground derives the status page from the uri,
 * fetches at most about 8 KB and parses the body. Each failure records an error code through fail
 * and yields StreamMetadata.empty(). onPostExecute passes that code to ItemCallback listeners
 * first, then gives every callback the result.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's SHOUTcast status page, scheme://host[:port]/7.html, whose body holds seven
 * comma-separated fields: current listeners, status, peak, max, unique listeners, bitrate and the
 * song title (which may itself hold commas). Execute with the stream's uri.
 */
final class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {

    /** The page does not hold the seven fields. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The page could not be fetched. */
    static final int ERROR_NETWORK = -2;
    /** The uri is not an http(s) uri with a host, so it has no status page. */
    static final int ERROR_BAD_URI = -3;

    /** A status page is a few hundred characters; a server sending audio instead is cut off here. */
    private static final int MAX_PAGE_CHARS = 8192;
    /**
     * Applied separately to connecting and to each read, so one stalled read can wait up to 15 s
     * before it fails as ERROR_NETWORK.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Lazy and DOTALL, so it takes the text up to the first closing body tag, across line breaks.
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** A callback that also hears why the status could not be read. */
    interface ItemCallback extends StreamMetadataTaskCallback {

        /**
         * Called on the main thread before onMetadataLoaded(StreamMetadata.empty()), with the uri
         * the task was given and ERROR_NOT_STATUS_PAGE, ERROR_NETWORK or ERROR_BAD_URI.
         */
        void onError(String uri, int errorCode);
    }

    private final StreamMetadataTaskCallback callback;
    /**
     * uri and errorCode are written in doInBackground and read in onPostExecute; errorCode stays 0
     * when the page parses.
     */
    private String uri;
    private int errorCode;

    StreamMetadataTask(StreamMetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        URL statusPage;
        try {
            URL stream = new URL(uri);
            String scheme = stream.getProtocol();
            // Schemes such as file or rtsp, and uris with an empty host, have no status page.
            if (!("http".equals(scheme) || "https".equals(scheme)) || stream.getHost().length() == 0) {
                return fail(ERROR_BAD_URI);
            }
            statusPage = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return fail(ERROR_BAD_URI);
        }
        String page;
        try {
            page = fetch(statusPage);
        } catch (IOException e) {
            return fail(ERROR_NETWORK);
        }
        StreamMetadata metadata = parse(page);
        return metadata != null ? metadata : fail(ERROR_NOT_STATUS_PAGE);
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Plain callbacks never learn the reason; they only see the empty marker.
        if (errorCode != 0 && callback instanceof ItemCallback) {
            ((ItemCallback) callback).onError(uri, errorCode);
        }
        callback.onMetadataLoaded(metadata);
    }

    private StreamMetadata fail(int code) {
        errorCode = code;
        return StreamMetadata.empty();
    }

    private static String fetch(URL statusPage) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast answers 7.html with the audio itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 becomes an IOException, so it is reported as
            // ERROR_NETWORK.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the page can reach 8192 + 1023 = 9215
                // characters.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The fields of the page's body, or null when it does not hold them. */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // Without a body tag the whole page is used; all tags are stripped and the text is
        // trimmed.
        String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title, so 12,1,40,100,9,128,Artist - Song, Live
        // gives the title Artist - Song, Live.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // The first six fields must be plain integers after trimming; any other text gives
            // null and so ERROR_NOT_STATUS_PAGE.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
