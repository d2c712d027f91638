/*
 * A Runnable that shows an Audio358624 activity's dialog 2 without any metadata result. It runs
 * the same steps as Audio358624_TrackInfoCallback given a null result: it ends the lookup, fills
 * the fields, resets the scroll, sets the flag and shows the dialog.
 */
package com.cyvetra.mlringtoneoffilelengkap;

final class Audio358624_TrackInfoFallback implements Runnable {
    final Audio358624 audio;
    final AudioItem item;

    Audio358624_TrackInfoFallback(Audio358624 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the info from the item alone, with the title and description kept and every other
        // field blank, then shows dialog 2.
        audio.removeDialog(3);
        Audio358624.endTrackInfoLookup(audio);
        audio.infoTitle        = item.title;
        audio.infoArtist       = "";
        audio.infoAlbum        = "";
        audio.infoYear         = "";
        audio.infoShoutcast    = "";
        audio.infoDescription  = item.description;
        Audio358624.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
