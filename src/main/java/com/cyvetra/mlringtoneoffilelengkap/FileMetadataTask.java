/*
 * Reads tags with MediaMetadataRetriever on AsyncTask's background thread and hands the result to
 * the callback on the main thread. Any failure turns into MediaMetadata.empty().
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's tags. Execute with a file path or an http(s) uri.
 */
final class FileMetadataTask extends MetadataTask<String, MediaMetadata> {
    private final MetadataTaskCallback callback;

    FileMetadataTask(MetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaMetadata doInBackground(String... uris) {
        // Only the first argument is used; calling with no argument throws.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote uris go through the overload that takes a header map, because the
                // single-string form expects a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return AssetMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return MediaMetadata.empty();
        } finally {
            // Runs on both the success and the failure path, after read has taken what it needs
            // from the retriever.
            AssetMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
