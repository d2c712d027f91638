/*
 * Fixed cache settings held in static methods. Only the storage check reads device state; the
 * other two return constants.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.os.Environment;

/**
 * The cache's settings. The app has no settings screen for them: downloaded files are kept and
 * queued tracks are only downloaded on request.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** True while external storage, which holds the cached files, is mounted. */
    public static boolean isStorageAvailable() {
        // A read-only mount reports a different state, so it counts as unavailable here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files stay in the cache. */
    public static boolean isKeepingFiles() {
        return true;
    }

    /** Queued tracks are not downloaded by the screens' cache sync on their own. */
    public static boolean isAutoDownload() {
        return false;
    }
}
