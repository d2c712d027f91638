/*
 * Receives a track's metadata result for Audio358626 and turns it into the track-info state that
 * the activity's dialog reads. onMetadataLoaded closes dialog 3 and drops the finished task. It
 * copies the title and description from the AudioItem given at construction, and artist, album and
 * year from the result. It then blanks the shoutcast field, resets the scroll and shows dialog 2.
 */
package com.cyvetra.mlringtoneoffilelengkap;

/**
 * Fills the activity's track-info fields and shows dialog 2 once playlist info arrives.
 */
final class PlaylistInfoResultCallback implements MetadataTaskCallback {
    final AudioItem item;
    final Audio358626 activity;

    PlaylistInfoResultCallback(Audio358626 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each newly shown track's text starts scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, pendingTrack is cleared here after the fields and
        // showingTrackInfo are set.
        this.activity.pendingTrack = null;
        this.activity.showDialog(2);
    }
}
