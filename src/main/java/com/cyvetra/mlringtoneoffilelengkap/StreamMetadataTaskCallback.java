package com.cyvetra.mlringtoneoffilelengkap;

/**
 * Receives a stream's status from a StreamMetadataTask.
 */
interface StreamMetadataTaskCallback {

    /**
     * Called on the main thread, with StreamMetadata.empty() when the status could not be read,
     * and never after the task was cancelled.
     */
    void onMetadataLoaded(StreamMetadata metadata);
}
