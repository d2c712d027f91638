/*
 * Saves one registered cache map on CacheFileService's worker and reports the outcome by
 * broadcast. It never reads the file first, so the file ends up holding whatever the service's map
 * contains when the write runs.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file and
 * broadcasts SAVED. With no map registered, or when the service is stopped before it writes, it
 * broadcasts CANCELLED; a failed write broadcasts ERROR. Every broadcast carries the request's
 * extras (FILENAME). Started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends CacheFileService {

    private static final String PREFIX = "com.cyvetra.mlringtoneoffilelengkap.";
    private static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /** Not AudioCacheService's id: stopping this service removes its own notification. */
    private static final int NOTIFICATION_ID = 3001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start before the intent is passed on to CacheFileService, so the
        // foreground call is made as soon as the service is started, not when the intent is
        // handled.
        startForeground(NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Looked up when the intent is handled, not when it was started, so a map registered or
        // replaced in between is the one written. A null result is treated as nothing to save.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null || stopped) {
            send(BROADCAST_CANCELLED, intent);
            return;
        }
        try {
            // The main thread may still be changing the map. write serialises a snapshot, so the
            // file holds one consistent state.
            cacheMap.write(this, filename);
        } catch (IOException | JSONException e) {
            send(BROADCAST_ERROR, intent);
            return;
        }
        send(BROADCAST_SAVED, intent);
    }
}
