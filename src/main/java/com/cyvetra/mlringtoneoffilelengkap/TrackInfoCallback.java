/*
 * Fills the track info fields of an Audio358627 activity from loaded metadata and shows the track
 * info dialog in place of the progress dialog. Null metadata leaves artist, album and year empty,
 * title and description come from the selected AudioItem, and the shoutcast field is cleared.
 */
package com.cyvetra.mlringtoneoffilelengkap;

final class TrackInfoCallback implements MetadataTaskCallback {
    /**
     * Keeps the activity and the item selected when the lookup began, so the fields are filled for
     * that item.
     */
    TrackInfoCallback(final Audio358627 outerInstance, final AudioItem selection) {
        outer = outerInstance;
        this.item = selection;
    }

    /** {@inheritDoc} */
    @Override public void onMetadataLoaded(final MediaMetadata metadata) {
        // The progress dialog is removed before the fields are filled, so the track info replaces
        // it.
        outer.removeDialog(Audio358627.DIALOG_GETTING_TRACK_INFO);
        Audio358627.endTrackInfoLookup(outer);
        outer.trackInfoTitle = this.item.title;
        if (metadata == null) {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        } else {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio358627.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio358627.clearPendingItem(outer);
        outer.showDialog(Audio358627.DIALOG_TRACK_INFO);
    }

    private final Audio358627 outer;
    private final AudioItem item;
}
