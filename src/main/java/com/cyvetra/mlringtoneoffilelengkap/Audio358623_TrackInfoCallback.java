/*
 * Takes one item's metadata result and shows it on the outer activity: dialog 3 is dropped, the
 * lookup is ended, the info fields are rebuilt from the item and the result, the scroll is reset,
 * and dialog 2 is shown.
 */
package com.cyvetra.mlringtoneoffilelengkap;

final class Audio358623_TrackInfoCallback implements MetadataTaskCallback 
{
    final Audio358623 outer;
    final AudioItem item;

    Audio358623_TrackInfoCallback(Audio358623 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        outer.removeDialog(3);
        Audio358623.endTrackInfoLookup(outer);
        outer.infoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item never stay
        // behind.
        if (metadata != null) {
            outer.infoArtist = metadata.artist;
            outer.infoAlbum = metadata.album;
            outer.infoYear = metadata.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment is always cleared, with or without info.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio358623.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
