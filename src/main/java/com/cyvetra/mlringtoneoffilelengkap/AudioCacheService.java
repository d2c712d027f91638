/*
 * An Android service that keeps a map of audio cache entries (source URL to local path, status and
 * cached flag) for one named cache file at a time. It drives downloads, saves and loads through
 * other services and reacts to their local broadcasts. Callers reach it through AudioCacheApi on
 * the binder or with action intents to onStartCommand. enqueueDownload starts FileDownloader,
 * counts the download and enters foreground; FileDownloaderReceiver updates the map as results
 * arrive, and once the last counted download ends it flushes the map through AudioCacheSaver and
 * leaves foreground. selectFile saves the old map and loads the new one through AudioCacheLoader,
 * while savingFile, loadingFile and the timestamp pair keep saves and loads from repeating.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Registry of maps by cache file name, shared by every instance and static code. putCacheMap
     * creates it on first use. Saves and loads find a map here by name, because their intents
     * carry only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Created on first markPending and reset to null whenever a removal empties it, so null and
     * empty mean the same here.
     */
    private Set<String> pendingDownloads;  // file URLs
    /**
     * Goes up only in enqueueDownload when a download really starts, and goes down when a pending
     * or active-file download completes, is cancelled or fails. It is clamped at zero, and
     * reaching zero triggers flushCache and stopForeground.
     */
    private int activeDownloads;

    /**
     * Milliseconds since the epoch. lastSavedTime holds the start time of the last successful
     * save, and lastChangedTime holds the last status change or load. A flush is due only when the
     * change is newer.
     */
    private long lastSavedTime;
    private long lastChangedTime;

    /**
     * Name under which the map in `cache` belongs; empty means no file is selected yet. Download
     * intents carry it so results can be matched back to this file.
     */
    private String currentFile = "";
    /**
     * File whose save is running. startSaver refuses a second save of the same name until a saver
     * broadcast for that name resets it to "".
     */
    private String savingFile;
    /**
     * File whose load is running. startLoader skips that name until a loader result resets it to
     * "".
     */
    private String loadingFile;
    /**
     * When non-empty, the saver receiver starts loading this file once the running save ends;
     * startLoader clears it when it starts that same file.
     */
    private String pendingFile = "";

    /**
     * An empty or null name is ignored. A null map removes the entry for that name, so the
     * ConcurrentHashMap never receives a null value.
     */
    public static void putCacheMap (String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, or while nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap (String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Saves the current map under currentFile only when something changed after the last save
     * began. Example: lastSavedTime 1000 and a status change at 1500 start a save; if that save
     * reports SAVED with timestamp 2000, further flushes do nothing until another change.
     */
    private void flushCache () {
        if (isChangedSinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Writes the flag "notfound_<filename>" into the private "AudioCacheService" preferences.
     * preloadFile reads it and stops asking for that file. apply() writes in the background.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Registers the map before starting the saver, because the intent holds only the name and a
     * start timestamp. That timestamp comes back in SAVED and becomes lastSavedTime. A second save
     * of a name already being saved is dropped.
     */
    private void startSaver (String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 ||
                cacheMap == null || filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME", filename);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TIMESTAMP", System.currentTimeMillis());
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename the current file. With no registered map, a fresh map is created, registered
     * and filled by an async load. Otherwise the registered map is reused. When mergeCurrent is
     * set, entries of the previous cache are merged into the fresh or registered map.
     */
    private void activateFile (String filename, boolean mergeCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // A fresh map gets the delete listener, and it is registered before startLoader. When
            // LOADED arrives, activateFile runs again for this name and finds the registered map,
            // so no second load starts.
            cacheMap = new AudioCacheMap(deleteListener);
            if (mergeCurrent && cache != null) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
            cache.statusListener = statusBroadcaster;
            putCacheMap(filename, cache);
            startLoader(filename);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusBroadcaster;
            // The identity check keeps a map from merging into itself, which happens when the
            // loaded map is already the current one.
            if (mergeCurrent && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        currentFile = filename;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean isChangedSinceSave() {
        return (lastChangedTime > lastSavedTime);
    }

    private void saveCache (String filename) {
        startSaver(filename, cache);
    }

    /**
     * Built once and reused, so each caller overwrites the content text and progress it needs. The
     * channel id "audio_cache" must match the channel created in onCreate for API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, and it wraps this service as the AudioCacheApi.
        return new ServiceBinder<>(this);
    }

    /**
     * ArraySet ignores duplicates, so repeated DOWNLOADING broadcasts for one URL keep a single
     * entry.
     */
    private void markPending (String fileUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileUrl);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper and receiver registration uses broadcastManager, so it has to be
        // set before anything else here runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs an existing channel. This one is low importance,
        // without badge, lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only when missing or equal
        // to AudioCacheMap.EMPTY_CACHE. Attaching statusBroadcaster is what makes status changes
        // broadcast and stamp lastChangedTime.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusBroadcaster;

        // Each receiver is registered only if not already present, so no receiver is registered
        // twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting to "" here means no save counts as running when the service starts.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyvetra.mlringtoneoffilelengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before flushCache, so this instance never receives the result
        // of that last save. Listeners are then detached, because the map may still be held in
        // cacheMaps and must no longer call into a destroyed service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        flushCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service. The other actions read their
        // extras and call the matching API method.
        if (action.equals("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.START")) {
        } else if (action.equals("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. saveCache always writes the
            // current map, under whatever name results.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // ONLY_IF_CHANGED skips the save when lastChangedTime is not newer than lastSavedTime;
            // without that extra the save always runs.
            if (!intent.getBooleanExtra("com.cyvetra.mlringtoneoffilelengkap.extra.ONLY_IF_CHANGED", false) ||
                    isChangedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.cyvetra.mlringtoneoffilelengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY_INTENT");
            String url = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI");
            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DELETE")) {
            String entryKey = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI");
            deleteCachedFile(entryKey);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated just to redeliver
        // commands.
        return Service.START_NOT_STICKY;
    }

    /**
     * Sends the ERROR action with an empty FILE extra and no message text.
     */
    final void broadcastError () {
        Intent intent = new Intent();
        intent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void startLoader(String filename) {
        // Skips empty names and a file that is already loading. The loader receiver clears
        // loadingFile when a result for the current file arrives.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for a later client instead of onBind.
        return true;
    }

    final void broadcastDownloaded (String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded (String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled (String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError. Here the text is in ERROR_MESSAGE and the
     * entry key is in FILE.
     */
    final void broadcastErrorMessage (String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted (String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: a null URL or no pending set gives false.
     */
    final boolean isPending (String fileUrl) {
        return (pendingDownloads != null && fileUrl != null && pendingDownloads.contains((fileUrl)));
    }

    @Override
    public boolean containsEntry(String entryKey) {
        if (cache != null) {
            return cache.containsEntry(entryKey);
        }
        return false;
    }

    @Override
    public void preloadFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME", filename);
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(final String fileUrl) {
        // false means nothing was started: no map, no URL, no storage, or the entry is not flagged
        // as cached.
        if (cache == null || fileUrl == null || fileUrl.length() <= 0 || !CacheSettings.isStorageAvailable() ||
            !cache.isCached(fileUrl)) {
            return false;
        }

        final String path = cache.getFilePath(fileUrl);
        // An entry with no stored path counts as handled without any change.
        if (path == null || path.length() <= 0) {
            return true;
        }

        final File file = new File(path);
        // The file is already gone, so the entry is reset right away and no DELETED broadcast is
        // sent.
        if (!file.exists()) {
            cache.setCached(fileUrl, false);
            cache.setStatus(fileUrl, CacheItem.CacheState.READY);
            return true;
        }

        // The map is captured so the async result updates the map the entry belonged to, even if
        // selectFile switches files before deletion finishes.
        final AudioCacheMap cacheMap = cache;
        FileDeleteTask deleteTask =
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                cacheMap.setCached(fileUrl, false);
                                cacheMap.setStatus(fileUrl, CacheItem.CacheState.READY);
                                broadcastDeleted(fileUrl, path);
                            } else {
                                broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
        deleteTask.execute(path);
        // true here means only that deletion was started. The outcome arrives later as DELETED or
        // as an ERROR with a message.
        return true;
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent =
                        new Intent("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.action.CANCEL",
                                null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", fromUri);
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setFlag(String fromUri, boolean isSet) {
        if (cache != null) {
            cache.setCached(fromUri, isSet);
        }
    }

    @Override
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                } else if (currentFile == null || currentFile.length() <= 0) {
                    activateFile(filename, true);
                    return;
                }
                putCacheMap(currentFile, cache);
                saveCache(currentFile);
            }
            activateFile(filename, false);
        }
    }

    @Override
    public boolean isCached(String entryKey) {
        if (cache != null) {
            return cache.isCached(entryKey);
        }
        return false;
    }

    /**
     * A URL already pending returns true without touching the counter or starting another
     * download. A call that starts a download counts one active download and enters foreground.
     */
    @Override
    public boolean enqueueDownload(String fromUri, boolean overwrite,
                                   boolean autoplay, PendingIntent autoplayIntent) {

        // An already pending URL returns true without starting or counting again.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            String path;
            // Without overwrite, a cached entry whose file still exists is only reported with
            // ALREADY_IN_CACHE. A cached entry whose file is missing falls through to a new
            // download.
            if (!overwrite && cache.isCached(fromUri)) {
                path = cache.getFilePath(fromUri);
                // Reports the item as already cached when its file still exists.
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", fromUri);
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // No storage available returns false with nothing counted.
            if (CacheSettings.isStorageAvailable()) {
                Notification notification =
                        getNotificationBuilder()
                                .setContentText("")
                                .build();
                // Every increment here must be matched by one decrement in the downloader or
                // updater receivers before foreground ends.
                ++activeDownloads;
                // Uses the same notification id as the progress updates in FileDownloaderReceiver,
                // so those updates replace this notification.
                startForeground(R.id.audio_download_notification, notification);

                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);  // Marks download as queued
                new File(cache.getDirectory()).mkdirs();  // Ensures cache directory exists
                path = cache.createFilePath(fromUri);  // Gets cache filename.
                cache.setFilePath(fromUri, path);  // Saves cache filename.

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", fromUri);
                // The path is read back from the map after setFilePath, so the downloader writes
                // where the entry points.
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that was current when it started. If the file
                // changes before completion, the result is sent to AudioCacheUpdater instead of
                // this map.
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether an existing cached file is reused;
                // the downloader itself always receives false.
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cyvetra.mlringtoneoffilelengkap.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                markPending(fromUri);
                return true;
            }
        }
        // Reached when there is no map or the URL is null or empty.
        return false;
    }

    @Override
    public boolean download (String fromUri) {
        // Plain download: no overwrite, no autoplay, no autoplay intent.
        return enqueueDownload(fromUri, false, false, null);
    }

    @Override
    public CacheItem getItem(String entryKey) {
        if (cache != null) {
            return cache.getItem(entryKey);
        } else {
            // Without a map, returns CacheItem.empty() instead of null; getFilePath below returns
            // "".
            return CacheItem.empty();
        }
    }

    @Override
    public String getFilePath(String entryKey) {
        if (cache != null) {
            return cache.getFilePath(entryKey);
        } else {
            return "";
        }
    }

    private StatusListener statusListener;

    /**
     * Every status change stamps lastChangedTime, and that timestamp is what makes flushCache and
     * ONLY_IF_CHANGED see unsaved changes. The state goes out as its enum name in STATUS_CHANGE.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.STATUS", state.name());
            intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Reports deletions started by the map itself as DELETED on success, or as ERROR with a
     * message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult (String cacheKey, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(cacheKey, filePath);
            }
            else {
                broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built. Moving this line above it would hand the map a null listener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * A downloader event counts only if it is tagged with currentFile or its URL is already in the
     * current map; all others are ignored except the updater hand-off below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the current file was already current.
            boolean isActiveFile = (filename != null && filename.equals(currentFile));
            if ("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isActiveFile ||
                        cache.containsEntry(url))) {
                    String path = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    // Marking pending here also covers downloads that this service did not
                    // enqueue. Those were never counted, so their later decrement relies on the
                    // clamp at zero.
                    markPending(url);
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.DOWNLOADING");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", url);
                    outIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(outIntent);
                }
            }
            if ("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (isActiveFile || cache.containsEntry(url)) {
                    String path = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TO_PATH");
                    // Flag and status are set before autoplay fires, so a receiver of that
                    // PendingIntent sees the entry as cached. A cancelled PendingIntent is
                    // silently ignored.
                    cache.setCached(url, true);
                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Pending state is read before the URL is removed, because the removal would
                    // otherwise hide whether this download was counted.
                    boolean isPending = (isActiveFile || isPending(url));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(url, path);
                    // Only counted downloads decrement. When the count reaches zero, the map is
                    // flushed and stopForeground(true) also removes the notification.
                    if (isPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
                // The download was tagged with another cache file, so AudioCacheUpdater records it
                // there. If the URL is also in the current map, both that map and the other file
                // are updated. Completion bookkeeping then happens in AudioCacheUpdaterReceiver.
                if (!isActiveFile) {
                    // Records the download in the cache file it belongs to.
                    final Intent extras = intent;
                    final String itemKey = url;
                    final String filePath = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() &&
                            itemKey != null && !itemKey.isEmpty() &&
                                    filePath != null && !filePath.isEmpty()) {
                        // Reuses the parameter for the new intent. The original is kept in extras
                        // so all downloader extras, autoplay included, are copied before the key
                        // fields are set.
                        intent =
                                new Intent("com.cyvetra.mlringtoneoffilelengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (extras != null) {
                            intent.putExtras(extras.getExtras());
                        }
                        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUDIO_CACHE_FILENAME", filename);
                        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.KEY", itemKey);
                        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, intent);
                    }
                }
            } else if ("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (isActiveFile || cache.containsEntry(url)) {
                    long progressBytes = intent.getLongExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TO_PATH");
                    String displayName = "";
                    if (path != null) {
                        // The display name is the part after the last '/', or after '\' if there
                        // is no '/'. Example: "/data/cache/song.mp3" gives "song.mp3"; with no
                        // separator the whole path is shown.
                        int posn = path.lastIndexOf('/');
                        if (posn < 0) {
                            posn = path.lastIndexOf('\\');
                        }
                        displayName = (posn >= 0) ? path.substring(posn + 1) : path;
                    }
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(displayName)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (isActiveFile || cache.containsEntry(url)) {
                    // The status is set for any matching entry, but counters change only for the
                    // active file or a pending URL.
                    cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                    if (isActiveFile || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyvetra.mlringtoneoffilelengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (isActiveFile || cache.containsEntry(url)) {
                    cache.setStatus(url, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.ERROR_MESSAGE");
                    // A non-empty message travels in the FILE extra of ERROR; otherwise
                    // broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.ERROR");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(outIntent);
                    } else {
                        broadcastError();
                    }
                    if (isActiveFile || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the name in savingFile count; stale results from earlier saves are ignored.
     * Each result frees savingFile and then starts any waiting pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyvetra.mlringtoneoffilelengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME");
                // On CANCELLED or ERROR, lastSavedTime is left unchanged, so the next flush still
                // sees the changes and saves again.
                if (key != null && key.equals(savingFile)) {
                    // The save time is when the save started, so changes made while it ran are
                    // still due.
                    lastSavedTime = intent.getLongExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TIMESTAMP", 0L);

                    Intent outIntent = new Intent();
                    outIntent.setAction("com.cyvetra.mlringtoneoffilelengkap.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(outIntent);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.cyvetra.mlringtoneoffilelengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastCancelled(key);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.cyvetra.mlringtoneoffilelengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // LOADED has two modes. MERGE_AND_DELETE comes from preloadFile and folds another file
            // into the current one; without it, the result completes a load of the current file. A
            // load for a file that is no longer current is ignored.
            if ("com.cyvetra.mlringtoneoffilelengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cyvetra.mlringtoneoffilelengkap.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if (key != null && key.length() > 0 &&
                                !key.equals(currentFile)) {
                            // Example: current "a" and preload "b". The current map is merged into
                            // b's loaded map, that map becomes cache and is registered as "a", b's
                            // file in the app's private files directory is deleted, "notfound_b"
                            // is set, and "b" leaves the registry.
                            AudioCacheMap cacheMap = getCacheMap(key);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusBroadcaster;
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.merge(cache);
                                }
                                cache = cacheMap;
                                putCacheMap(currentFile, cache);

                                File file = new File(getFileStreamPath(key).getAbsolutePath());
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean result) {
                                                }
                                            });
                                    // The delete result is not checked, because markNotFound below
                                    // already stops later loads of this file.
                                    deleteTask.execute(path);
                                }

                                // Prevents further attempts to load the file.
                                markNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(key);
                                }
                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Stamping a change makes the next flush save the merged map under
                            // currentFile.
                            lastChangedTime = System.currentTimeMillis();

                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentFile)) {
                        // The registered map filled by the loader becomes current. If cache is
                        // already that map, nothing is merged.
                        activateFile(key, true);
                        if (key.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        lastChangedTime = System.currentTimeMillis();

                        broadcastLoaded(key);
                        loadingFile = "";
                    }
                }
            } else if ("com.cyvetra.mlringtoneoffilelengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME");
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = "";
                }
            } else if ("com.cyvetra.mlringtoneoffilelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyvetra.mlringtoneoffilelengkap.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, key);
                }
                else {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.cyvetra.mlringtoneoffilelengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyvetra.mlringtoneoffilelengkap.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are silent. A normal load of the loading file reports an
                // error and frees loadingFile.
                if (!mergeAndDelete) {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that were recorded into another cache file by AudioCacheUpdater. A
     * counted URL releases its count; any other URL gets only the DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvetra.mlringtoneoffilelengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                String filePath = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PATH");
                // The autoplay extras are read from the updater's broadcast, not from the original
                // downloader intent.
                if (intent.getBooleanExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }
                boolean isPending = isPending(url);
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(url, filePath);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(url, filePath);
                }
            } else if ("com.cyvetra.mlringtoneoffilelengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.KEY");
                // Cancelled or failed updates of URLs that were not counted here are dropped
                // without any broadcast.
                if (url == null || url.length() <= 0 ||
                        !isPending(url)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    flushCache();
                    stopForeground(true);
                }
            } else if ("com.cyvetra.mlringtoneoffilelengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.KEY");
                // Same handling as CANCELLED: a counted URL is removed and its count released,
                // with a flush at zero.
                if (url == null || url.length() <= 0 ||
                        !isPending(url)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    flushCache();
                    stopForeground(true);
                }
            }
        }
    }
}
