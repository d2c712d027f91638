/*
 * Lists the calls a client bound to AudioCacheService can make. They cover reading and editing the
 * entries of the current cache file, switching to another cache file or merging one in, and
 * starting, cancelling or deleting downloads. Every per-entry call takes the track's uri as its
 * key.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService. Entries are keyed by the track's uri.
 */
public interface AudioCacheApi {

    boolean containsEntry(String entryKey);

    /** Merges the entries of another cache file into the current cache, once. */
    void preloadFile(String filename);

    /** Deletes the cached file of the entry; false when nothing is cached for it. */
    boolean deleteCachedFile(String fileUrl);

    void cancelDownload(String fromUri);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setProgress(String fromUri, int progress);

    void setFlag(String fromUri, boolean isSet);

    /** Makes filename the current cache file. */
    void selectFile(String filename);

    /**
     * containsEntry and isCached ask different questions: an entry can exist without its file
     * being cached.
     */
    boolean isCached(String entryKey);

    /** Starts a download unless the file is already cached; the autoplay intent is sent when it is done. */
    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Unlike enqueueDownload, it takes no overwrite or autoplay options.
     */
    boolean download(String fromUri);

    /** Never null: a missing entry gives CacheItem.empty(). */
    CacheItem getItem(String entryKey);

    /** The entry's file path, empty when it has none. */
    String getFilePath(String entryKey);
}
