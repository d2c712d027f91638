/*
 * Lists the states a playlist manager moves through while loading, expanding and saving; renaming
 * a constant changes the name it stores.
 */
package com.cyvetra.mlringtoneoffilelengkap;

/**
 * The state of a playlist manager's last load, expand or save. The name is stored in
 * preferences and sent in broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
