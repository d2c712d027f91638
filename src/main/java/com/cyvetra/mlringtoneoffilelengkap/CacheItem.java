/*
 * A mutable record of one cache entry: its state, whether it is kept, its file and its playback
 * progress. copy() makes a separate record so one holder can change its entry without changing
 * another's.
 */
package com.cyvetra.mlringtoneoffilelengkap;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {

    /** Download and playback states; their names are stored in cache files: keep them. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Every new entry starts in NONE.
     */
    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean flagged;
    /** Absolute path of the entry's file, empty before one is assigned. */
    public String filePath = "";
    /** Playback progress, as set through setProgress. */
    public int progress;

    /** A fresh entry with no state, file or progress. */
    public static CacheItem empty() {
        // Unlike MediaMetadata.empty(), this returns a new object on each call, so callers may
        // change it.
        return new CacheItem();
    }

    /**
     * A field-by-field copy; the strings are shared, which is harmless because String cannot be
     * changed.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.flagged = flagged;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
