/*
 * Stores entries in insertion order and converts them to and from JSON. The setters create entries
 * on demand through obtain, while the getters fall back to CacheItem.empty(). merge folds a newer
 * map into this one and starts deletion of files it replaces. The two listeners are volatile
 * fields, read without the lock. setStatus calls its listener after leaving the lock, and deletion
 * results come back later through a callback.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's uri. The service changes it on the
 * main thread while the saver and the updater read it on theirs, so every access is synchronized.
 * A cache file holds the map as a JSON object in app-private storage.
 */
public class AudioCacheMap {

    public interface DeleteListener {

        /** Called on the main thread when a file the map dropped has been deleted, or not. */
        void onDeleteResult(String cacheKey, String filePath, boolean result);
    }

    /** A shared empty map; the service never attaches its listeners to it. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    /** Longest part of a file name taken from the uri. */
    private static final int MAX_NAME_CHARS = 64;

    /**
     * Guarded by this. The LinkedHashMap keeps entries in the order they were first created, and
     * copyItems and write keep that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Package-private and volatile so other code can set it without the lock, and so setStatus can
     * read it after leaving the lock. It starts out null.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Only the delete listener is set here; statusListener stays null until it is assigned.
     */
    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsEntry(String entryKey) {
        return items.containsKey(entryKey);
    }

    /** The entry itself, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String entryKey) {
        // Returns the live entry, not a copy, so a caller that changes its fields changes the map
        // outside the lock.
        CacheItem item = items.get(entryKey);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String entryKey) {
        // Calling the synchronized getItem while already holding the lock works because Java
        // monitors are reentrant.
        return getItem(entryKey).state;
    }

    /**
     * Creates the entry when needed. The statusListener hears of the change, outside the lock;
     * setting the state an entry already has tells it nothing.
     */
    public void setStatus(String entryKey, CacheItem.CacheState state) {
        boolean changed;
        // The comparison and the write share the lock. If two threads set the same new state, only
        // the first sees a change, so the listener hears of it at most once.
        synchronized (this) {
            CacheItem item = obtain(entryKey);
            changed = item.state != state;
            item.state = state;
        }
        // Copied into a local so the field cannot be cleared between the null check and the call.
        // The call itself runs without the lock, so a listener may call back into the map.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(entryKey, state);
        }
    }

    public synchronized boolean isCached(String entryKey) {
        // Only a flagged entry counts. containsEntry is also true for entries created by
        // setProgress or setStatus alone.
        CacheItem item = items.get(entryKey);
        return item != null && item.flagged;
    }

    public synchronized void setCached(String entryKey, boolean cached) {
        obtain(entryKey).flagged = cached;
    }

    public synchronized void setProgress(String entryKey, int progress) {
        // No range check: the value is stored, and later written, exactly as given.
        obtain(entryKey).progress = progress;
    }

    /** Empty when the entry has no file path or there is no entry. */
    public synchronized String getFilePath(String entryKey) {
        return getItem(entryKey).filePath;
    }

    public synchronized void setFilePath(String entryKey, String filePath) {
        obtain(entryKey).filePath = filePath;
    }

    /** The folder of the cached files, in the app's folder on external storage. */
    public String getDirectory() {
        // Recomputed on every call from the external storage root; the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyvetra.mlringtoneoffilelengkap/files/audio_cache").getAbsolutePath();
    }

    /**
     * The file for a uri: its last path segment with a hash of the whole uri before the extension,
     * so tracks of the same name get their own files and a uri always gets the same one.
     * "http://host/a/tone.mp3" gives getDirectory() + "/tone_" + hash + ".mp3".
     */
    public String createFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "my tone!.mp3" becomes "my_tone_.mp3".
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        int dot = name.lastIndexOf('.');
        // Because the test is dot > 0, a leading dot stays in the base: ".mp3" gives base ".mp3"
        // and no extension.
        String extension = (dot > 0) ? name.substring(dot) : "";
        String base = (dot > 0) ? name.substring(0, dot) : name;
        // A 70-character base keeps its first 64. An extension longer than 64 characters, counting
        // its dot, is dropped whole rather than cut.
        if (base.length() > MAX_NAME_CHARS) {
            base = base.substring(0, MAX_NAME_CHARS);
        }
        if (extension.length() > MAX_NAME_CHARS) {
            extension = "";
        }
        // %08x prints a negative hash as its unsigned two's-complement value, so the hash is
        // always eight lowercase hex digits. Locale.US keeps those digits ASCII under any default
        // locale.
        String hash = String.format(Locale.US, "%08x", fromUri.hashCode());
        // With an empty base the underscore is left out, giving directory + "/" + hash +
        // extension.
        return getDirectory() + "/" + (base.length() > 0 ? base + "_" : "") + hash + extension;
    }

    /**
     * Takes in the entries of other, which are the newer ones: each replaces this map's entry for
     * the same key, except that an entry without a kept file does not replace one with a file.
     * A kept file that its replaced entry alone pointed at is deleted, with the result going to
     * the deleteListener.
     */
    public void merge(AudioCacheMap other) {
        // The snapshot is taken under other's lock before this map is locked, so the two monitors
        // are never held together. Later changes to other do not reach this map's items.
        Map<String, CacheItem> newer = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem older = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                // Examples: an older flagged entry at "/a.mp3" and a newer unflagged entry means
                // the newer one is skipped. A newer flagged entry at "/b.mp3" means "/a.mp3" is
                // deleted and the newer entry is stored. Both at "/a.mp3" means it is stored with
                // no deletion. An older entry that is missing or unflagged is simply replaced.
                if (older != null && older.flagged) {
                    if (!item.flagged) {
                        continue;
                    }
                    if (!older.filePath.equals(item.filePath)) {
                        // The deletion task is only started here, while the lock is held; its
                        // result comes back later through the callback.
                        deleteFile(entry.getKey(), older.filePath);
                    }
                }
                items.put(entry.getKey(), item);
            }
        }
    }

    private void deleteFile(final String entryKey, final String filePath) {
        // An empty path means there is no file, so no task starts and the listener hears nothing.
        if (filePath.length() <= 0) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean result) {
                // The listener is read when the task completes, so a listener swapped or cleared
                // in the meantime decides who hears the result.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(entryKey, filePath, result);
                }
            }
        }).execute(filePath);
    }

    /**
     * Callers must hold the lock; every caller in this class is synchronized or runs inside
     * synchronized(this).
     */
    private CacheItem obtain(String entryKey) {
        CacheItem item = items.get(entryKey);
        if (item == null) {
            item = new CacheItem();
            items.put(entryKey, item);
        }
        return item;
    }

    /**
     * The result is a new map whose values pass through CacheItem.copy. Callers can iterate it
     * after the lock is released without risking a ConcurrentModificationException from setters.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Reads the cache file filename from app-private storage into a new map without listeners.
     * A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's private files folder, so filename
        // must not contain a path separator. AtomicFile restores a leftover backup from an
        // interrupted write before reading.
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            try {
                // valueOf throws IllegalArgumentException for a name that is not a CacheState. It
                // is rethrown as JSONException, so callers handle one parse-failure type.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown state " + entry.getString("state"));
            }
            // These getters throw JSONException when a key is missing, so every entry needs all
            // four fields; one bad entry fails the whole read.
            item.flagged = entry.getBoolean("flagged");
            item.filePath = entry.getString("filePath");
            item.progress = entry.getInt("progress");
            cacheMap.items.put(key, item);
        }
        return cacheMap;
    }

    /** Writes the map to the cache file filename in app-private storage, replacing it whole. */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Serialises a snapshot, so setters running on another thread during the write cannot
        // change what is written partway through.
        for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("flagged", item.flagged)
                    .put("filePath", item.filePath)
                    .put("progress", item.progress));
        }
        // startWrite keeps the previous file as a backup until finishWrite. A crash in between
        // leaves the old content for the next read.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            // failWrite removes the partial file and puts the backup back before the exception is
            // passed on.
            file.failWrite(out);
            throw e;
        }
        file.finishWrite(out);
    }
}
