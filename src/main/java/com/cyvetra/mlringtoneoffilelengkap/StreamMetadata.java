/*
 * Holds one parsed status page, or the shared empty marker when none could be read.
 */
package com.cyvetra.mlringtoneoffilelengkap;

/**
 * The fields of a SHOUTcast status page (7.html).
 */
final class StreamMetadata {
    /**
     * A single shared instance, so a parsed page whose fields are all zero is still a different
     * object and is not taken for the marker.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the stream is up, 0 when it is down. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Kept private behind getSongTitle, unlike the numeric fields.
     */
    private final String songTitle;

    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The title of the song now playing, "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }

    /** The no-data marker; callers compare against it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }
}
