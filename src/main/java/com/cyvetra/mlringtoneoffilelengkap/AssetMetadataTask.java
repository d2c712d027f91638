/*
 * Reads a bundled track's title, artist, album and year off the main thread and hands the result
 * to the callback in onPostExecute. doInBackground points a MediaMetadataRetriever at the asset's
 * byte range, and read() collects the four tags. The finally block releases the retriever and
 * closes the descriptor whether or not reading succeeded. read and release are static and
 * package-visible.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets. Execute with the track's AssetFileDescriptor,
 * which the task closes.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, MediaMetadata> {
    private final MetadataTaskCallback callback;

    AssetMetadataTask(MetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can cover the whole packaged file, so the start offset and
            // length select just this track.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // Unreadable data throws a runtime exception here; it becomes empty metadata, so the
            // callback still receives a result instead of nothing.
            return MediaMetadata.empty();
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // the tags are read; nothing is lost
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }

    /** The retriever's title, artist, album and year, or MediaMetadata.empty() when it has none. */
    static MediaMetadata read(MediaMetadataRetriever retriever) {
        MediaMetadata metadata = new MediaMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        // An all-empty result is replaced by MediaMetadata.empty(), giving callers one value that
        // means no tags.
        return metadata.isEmpty() ? MediaMetadata.empty() : metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // released anyway
        }
    }
}
