/*
 * Base class for IntentServices that report results as local broadcasts. The stopped flag lets a
 * request that is still running see that the service was stopped, because onDestroy runs on the
 * main thread while onHandleIntent may still be busy on the worker thread. Subclasses are expected
 * to check stopped while they work and to call send with the request so the reply can be matched
 * to it.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write AudioCacheService's cache files: each answers with a
 * local broadcast that carries the request's extras, and ends as CANCELLED when stopService comes
 * before it is done.
 */
abstract class CacheFileService extends IntentService {

    /** Set by stopService; the running request then ends as CANCELLED. */
    volatile boolean stopped;

    CacheFileService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the worker sees the stop as early as possible.
        stopped = true;
        super.onDestroy();
    }

    /** Enters the foreground at once, as a service started with startForegroundService must. */
    void startForeground(int notificationId) {
        // The channel is the one AudioCacheService creates.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        // The platform requires a non-zero notificationId here.
        startForeground(notificationId, notification);
    }

    void send(String action, Intent request) {
        Intent intent = new Intent(action);
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request into the reply, so a receiver can tell which request
        // this answer belongs to.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
