package com.cyvetra.mlringtoneoffilelengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file and
 * broadcasts SAVED. With no map registered, or when the service is stopped before it writes, it
 * broadcasts CANCELLED; a failed write broadcasts ERROR. Every broadcast carries the request's
 * extras (FILENAME). Started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.cyvetra.mlringtoneoffilelengkap.";
    private static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /** Not AudioCacheService's id: stopping this service removes its own notification. */
    private static final int NOTIFICATION_ID = 3001;

    /** Set by stopService; the running save then ends as CANCELLED. */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is the one AudioCacheService creates.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null || stopped) {
            send(BROADCAST_CANCELLED, intent);
            return;
        }
        try {
            cacheMap.write(this, filename);
        } catch (IOException | JSONException e) {
            send(BROADCAST_ERROR, intent);
            return;
        }
        send(BROADCAST_SAVED, intent);
    }

    private void send(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
