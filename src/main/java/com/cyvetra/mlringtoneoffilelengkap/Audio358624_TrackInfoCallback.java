/*
 * Applies one item's metadata result to an Audio358624 activity. The lookup is ended, the info
 * fields are rebuilt, the scroll is reset, and dialog 2 replaces dialog 3. The steps match
 * Audio358624_TrackInfoFallback in the same order, except that artist, album and year are taken
 * from a non-null result.
 */
package com.cyvetra.mlringtoneoffilelengkap;

final class Audio358624_TrackInfoCallback implements MetadataTaskCallback {
    final Audio358624 audio;
    final AudioItem item;

    Audio358624_TrackInfoCallback(Audio358624 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown. The title and description always come from
        // the item, and a null info blanks the artist, album and year.
        audio.removeDialog(3);
        Audio358624.endTrackInfoLookup(audio);
        audio.infoTitle = item.title;
        if (metadata != null) {
            audio.infoArtist = metadata.artist;
            audio.infoAlbum = metadata.album;
            audio.infoYear = metadata.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio358624.resetTrackInfoScroll(audio);
        // Set before showDialog so the dialog sees that track info is being shown.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
