/*
 * Turns a playback position in milliseconds into minutes and zero-padded seconds.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import java.util.Locale;

/**
 * Formats playback positions.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Returns the position in milliseconds as "m:ss"; 0 and negative values give "0:00". */
    public static String format(int ms) {
        // Example: 125999 ms truncates to 125 s, giving "2:05"; minutes are never wrapped into
        // hours.
        int seconds = ms > 0 ? ms / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
