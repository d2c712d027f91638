/*
 * A Runnable that rebuilds the outer activity's info fields from one item alone and replaces
 * dialog 3 with dialog 2.
 */
package com.cyvetra.mlringtoneoffilelengkap;

final class Audio358623_TrackInfoFallback implements Runnable 
{
    final Audio358623 outer;
    final AudioItem item;

    Audio358623_TrackInfoFallback(Audio358623 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * This fills the same fields as the info callback, but with no playlist info, so artist, album
     * and year are always empty.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio358623.endTrackInfoLookup(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio358623.resetTrackInfoScroll(outer);
        // showingTrackInfo is set just before showDialog(2), in the same order the metadata
        // callback in this package uses.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
