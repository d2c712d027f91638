/*
 * Gives PendingIntents distinct request codes from a per-process counter that starts at 1.
 */
package com.cyvetra.mlringtoneoffilelengkap;

/**
 * Hands out PendingIntent request codes.
 */
public final class RequestCodes {

    private static int nextCode = 1;

    private RequestCodes() {
    }

    /** Returns a request code not returned before in this process. */
    public static synchronized int next() {
        // Synchronized so concurrent callers never share a code.
        return nextCode++;
    }
}
