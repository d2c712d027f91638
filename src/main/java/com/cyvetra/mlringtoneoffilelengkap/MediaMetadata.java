/*
 * An immutable set of four tags with a shared empty instance. Null and empty values both count as
 * missing for hasData and isEmpty.
 */
package com.cyvetra.mlringtoneoffilelengkap;

/**
 * The tags of an audio file. A field is null when the file does not have it.
 */
final class MediaMetadata {
    /**
     * The one shared instance that empty() returns; callers test against it with ==.
     */
    private static final MediaMetadata EMPTY = new MediaMetadata(null, null, null, null);

    final String title;
    final String artist;
    final String album;
    final String year;

    MediaMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /** Whether field 0 title, 1 artist, 2 album or 3 year holds a non-empty value. */
    boolean hasData(int field) {
        // Any field number other than 0, 1 or 2 selects year, so 3 and 7 both check year.
        String value = field == 0 ? title : field == 1 ? artist : field == 2 ? album : year;
        return value != null && value.length() > 0;
    }

    boolean isEmpty() {
        // A separately built instance with no data is isEmpty() but is not == empty().
        return !hasData(0) && !hasData(1) && !hasData(2) && !hasData(3);
    }

    /** The no-data marker; callers compare against it by identity. */
    static MediaMetadata empty() {
        return EMPTY;
    }
}
