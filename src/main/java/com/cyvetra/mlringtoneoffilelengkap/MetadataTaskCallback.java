package com.cyvetra.mlringtoneoffilelengkap;

/**
 * Receives a track's tags from a FileMetadataTask or an AssetMetadataTask.
 */
interface MetadataTaskCallback {

    /**
     * Called on the main thread, with MediaMetadata.empty() when nothing could be read, and never
     * after the task was cancelled.
     */
    void onMetadataLoaded(MediaMetadata metadata);
}
