/*
 * Shows the track info dialog without metadata. It ends the lookup, clears the pending item, and
 * fills title and description from the AudioItem with every other field empty. The progress dialog
 * is then replaced by the track info dialog.
 */
package com.cyvetra.mlringtoneoffilelengkap;

final class TrackInfoFallback implements Runnable {
    TrackInfoFallback(final Audio358627 outerInstance, final AudioItem selection) {
        outer = outerInstance;
        this.item = selection;
    }

    /** {@inheritDoc} */
    @Override public void run() {
        outer.removeDialog(Audio358627.DIALOG_GETTING_TRACK_INFO);
        Audio358627.endTrackInfoLookup(outer);
        Audio358627.clearPendingItem(outer);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio358627.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audio358627.DIALOG_TRACK_INFO);
    }

    private final Audio358627 outer;
    private final AudioItem item;
}
