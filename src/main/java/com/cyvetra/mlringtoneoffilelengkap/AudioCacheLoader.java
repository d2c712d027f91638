/*
 * Turns one load request into a parsed map plus one result broadcast, working on
 * CacheFileService's worker. The loaded map reaches AudioCacheService only through putCacheMap, so
 * a receiver of LOADED can look it up there by filename. On every other outcome the registry keeps
 * whatever map it held before.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap before it broadcasts LOADED. FILE_NOT_FOUND, ERROR and CANCELLED
 * (the service was stopped before the map was registered) leave the registry alone. Every
 * broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends CacheFileService {

    private static final String PREFIX = "com.cyvetra.mlringtoneoffilelengkap.";
    private static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap;
        try {
            // The FileNotFoundException catch must stay before the IOException one because it is a
            // subclass. This order tells a missing file apart from an unreadable file or bad JSON,
            // such as an unknown state name.
            cacheMap = AudioCacheMap.read(this, filename);
        } catch (FileNotFoundException e) {
            send(BROADCAST_FILE_NOT_FOUND, intent);
            return;
        } catch (IOException | JSONException e) {
            send(BROADCAST_ERROR, intent);
            return;
        }
        // Checked after the read, so a stop that comes during parsing still keeps the parsed map
        // out of the registry.
        if (stopped) {
            send(BROADCAST_CANCELLED, intent);
            return;
        }
        // The map is registered before the broadcast, so a receiver of LOADED already finds it in
        // place.
        AudioCacheService.putCacheMap(filename, cacheMap);
        send(BROADCAST_LOADED, intent);
    }
}
