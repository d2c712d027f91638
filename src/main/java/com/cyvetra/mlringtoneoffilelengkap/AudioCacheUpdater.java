/*
 * Records a finished download into a cache file that may not be loaded, working on
 * CacheFileService's worker. It prefers the live map in AudioCacheService's registry, so the
 * service's view and the file agree. Otherwise it reads the file, and it starts from an empty map
 * when there is no file yet. The three setters mark the entry, and the map is then written back
 * whole.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download made for a cache file other than the current one: the entry
 * KEY of AUDIO_CACHE_FILENAME is marked downloaded, its file at PATH, and the file is written. The
 * map registered under that name is updated in place; otherwise the file is read (or a new map
 * started when there is none). It broadcasts SAVED, ERROR on a failed read or write, or CANCELLED
 * when the service is stopped before it writes. Every broadcast carries the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). Started with startForegroundService, so it enters the
 * foreground at once.
 */
public class AudioCacheUpdater extends CacheFileService {

    private static final String PREFIX = "com.cyvetra.mlringtoneoffilelengkap.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    /** Neither AudioCacheService's nor AudioCacheSaver's id. */
    private static final int NOTIFICATION_ID = 3002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast, so a sender waiting for SAVED, ERROR or
        // CANCELLED hears nothing.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // When the map is registered, the setters below change the service's own map. Its
        // statusListener, if set, hears of the switch to DOWNLOADED when the state differed.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map, which the write below creates. A corrupt
                    // file goes to ERROR instead, so its content is never overwritten.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // With this order, a statusListener told of DOWNLOADED already finds the file path and
            // the flag in place.
            cacheMap.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // A registered map has already been changed in memory by now. Stopping only skips the
            // write, so the file can lag behind that map.
            if (stopped) {
                send(BROADCAST_CANCELLED, intent);
                return;
            }
            cacheMap.write(this, filename);
        } catch (IOException | JSONException e) {
            send(BROADCAST_ERROR, intent);
            return;
        }
        send(BROADCAST_SAVED, intent);
    }
}
